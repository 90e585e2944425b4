import os, re, shutil, subprocess, sys
target = sys.argv[1]
base = os.path.dirname(target)
FWAPK = '/usr/share/android-framework-res/framework-res.apk'
dump = subprocess.run(['aapt', 'dump', 'resources', FWAPK], capture_output=True, text=True).stdout
FW = set(re.findall(r'android:attr/(\w+)', dump))
aar = os.path.join(target, 'aar'); out = os.path.join(target, 'aar-res')
shutil.rmtree(out, ignore_errors=True)
def fix_values(s):
    s = re.sub(r'<macro name="[^"]+">.*?</macro>\s*', '', s, flags=re.S)
    s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
    s = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
    return s
import io, zipfile
classes = os.path.join(target, 'classes')
libs, pkgs = [], []
missing = set()
def placeholder(m):
    if m.group(2) in FW: return m.group(0)
    missing.add(m.group(2))
    return '<attr name="android_%s"/>' % m.group(2)
for f in sorted(os.listdir(aar)):
    if not f.endswith('.aar'): continue
    name = f[:-4]
    z = zipfile.ZipFile(os.path.join(aar, f))
    if 'classes.jar' in z.namelist():
        zipfile.ZipFile(io.BytesIO(z.read('classes.jar'))).extractall(classes)
    dst = os.path.join(out, name)
    members = [m for m in z.namelist() if m.startswith('res/') and not m.endswith('/')]
    if not members: continue
    z.extractall(os.path.join(target, 'aar-x', name), members + ['AndroidManifest.xml'])
    shutil.copytree(os.path.join(target, 'aar-x', name, 'res'), dst)
    for d in os.listdir(dst):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) > 29: shutil.rmtree(os.path.join(dst, d))
    macros = {}
    for root, _, fs in os.walk(dst):
        if os.path.basename(root).startswith('values'):
            for f in fs:
                for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(os.path.join(root, f), encoding='utf-8').read(), re.S):
                    macros[m.group(1)] = m.group(2).strip()
    for root, _, fs in os.walk(dst):
        for f in fs:
            if not f.endswith('.xml'): continue
            p = os.path.join(root, f); s = open(p, encoding='utf-8').read(); o = s
            if os.path.basename(root).startswith('values'): s = fix_values(s)
            else: s = s.replace('"@id/', '"@+id/')
            s = re.sub(r'<attr (format="[^"]*" )?name="android:(\w+)"\s*/>', placeholder, s)
            s = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>', lambda m: m.group(0) if m.group(1) in FW else '', s)
            s = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in FW else '', s)
            for _ in range(3):
                s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
            if s != o: open(p, 'w', encoding='utf-8').write(s)
    libs += ['-S', dst]
    pkgs.append(re.search(r'package="([^"]+)"', open(os.path.join(target, 'aar-x', name, 'AndroidManifest.xml')).read()).group(1))
ph = os.path.join(out, '_placeholders', 'values'); os.makedirs(ph)
open(os.path.join(ph, 'attrs.xml'), 'w').write('<resources>\n' + ''.join(
    '<attr name="android_%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n' % a for a in sorted(missing)) + '</resources>\n')
libs += ['-S', os.path.dirname(ph)]
gen = os.path.join(target, 'generated-sources', 'r'); os.makedirs(gen, exist_ok=True)
apk = os.path.join(target, 'resources.ap_')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
# framework-res is API 29: the API 34 foreground service type is left out of aapt's copy only;
# Robolectric reads the manifest itself.
os.makedirs(os.path.join(target, 'aapt'), exist_ok=True)
aapt_manifest = os.path.join(target, 'aapt', 'AndroidManifest.xml')
open(aapt_manifest, 'w', encoding='utf-8').write(re.sub(r'\sandroid:foregroundServiceType="specialUse"', '', open(manifest, encoding='utf-8').read()))
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', aapt_manifest, '-S', os.path.join(base, 'src', 'main', 'res'), *libs,
                '-I', FWAPK, '-J', gen, '--extra-packages', ':'.join(pkgs), '-F', apk], check=True)
cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools'); os.makedirs(cfg, exist_ok=True)
open(os.path.join(cfg, 'test_config.properties'), 'w').write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\nandroid_custom_package=io.nekohasekai.sagernet\n')
# AIDL interfaces (src/main/aidl) are compiled to Java by Debian's aidl.
aidl_src = os.path.join(base, 'src', 'main', 'aidl')
aidl_out = os.path.join(target, 'generated-sources', 'aidl'); os.makedirs(aidl_out, exist_ok=True)
if os.path.isdir(aidl_src):
    for root, _, fs in os.walk(aidl_src):
        for f in fs:
            p = os.path.join(root, f)
            if f.endswith('.aidl') and 'interface ' in open(p, encoding='utf-8').read():
                subprocess.run(['aidl', '--lang=java', '-I', aidl_src, '-o', aidl_out, p], check=True)
