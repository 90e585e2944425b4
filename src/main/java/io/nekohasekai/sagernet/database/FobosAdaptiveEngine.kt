/*
 * Defines a fixed set of routing repair packs, merges their lists into deduplicated public
 * properties, and keeps a set of stored settings at fixed values. Each pack carries domain rules,
 * IP ranges and app package names; the merged lists are built once, when the object initializes,
 * and validate() checks the rule syntax of every pack. selfCheck() only reads DataStore and
 * sibling engines and reports findings. applyRuntimeGuard() writes DataStore, putting each watched
 * setting back to one fixed value and recording one INFO entry per change. logSelfCheck() runs the
 * guard before the check, so the logged report describes the settings after repair.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.bg.core.FobosCoreAdapterRegistry
import io.nekohasekai.sagernet.bg.core.FobosCoreBackend
import io.nekohasekai.sagernet.bg.core.FobosSingBoxConfigBuilder
import io.nekohasekai.sagernet.ktx.Logs
import java.util.Locale

/**
 * A single shared instance, so the list properties below are computed once and every caller sees
 * the same lists.
 */
object FobosAdaptiveEngine {

    /**
     * The two resolver strings are equal. Checks compare a trimmed, lower-cased setting against
     * them, and the guard writes them back exactly as written. They must therefore stay lower-case
     * with no spaces; otherwise a freshly repaired value would still fail the comparison and be
     * rewritten on every run.
     */
    private const val STABLE_REMOTE_DNS = "tcp://1.1.1.1"
    private const val STABLE_DIRECT_DNS = "tcp://1.1.1.1"

    /**
     * Default arguments are evaluated in order, so later fields can default to earlier ones.
     * udpProxyDomains and remoteDnsDomains default to proxyDomains, but tcpOnlyDomains defaults to
     * quicBlockDomains, not proxyDomains. A pack that fills only proxyDomains therefore gets UDP
     * and remote-DNS rules for those domains but no TCP-only rules. Every pack listed below sets
     * udpProxyDomains to empty.
     */
    data class RepairPack(
        val id: String,
        val displayName: String,
        val reason: String,
        val proxyDomains: List<String>,
        val proxyIpRanges: List<String> = emptyList(),
        val udpProxyDomains: List<String> = proxyDomains,
        val quicBlockDomains: List<String> = emptyList(),
        val quicBlockPackages: List<String> = emptyList(),
        val tcpOnlyDomains: List<String> = quicBlockDomains,
        val remoteDnsDomains: List<String> = proxyDomains
    )

    /**
     * logSelfCheck logs at warning level when any ERROR or WARNING is present. selfCheck adds its
     * closing "ok" entry only when every finding so far is INFO.
     */
    enum class Severity {
        INFO,
        WARNING,
        ERROR
    }

    /**
     * Used both for selfCheck findings and for the change records from applyRuntimeGuard. The id
     * is a short key, not a unique one: entries passed through from FobosBatteryGovernor keep
     * their own ids.
     */
    data class SelfCheckFinding(
        val severity: Severity,
        val id: String,
        val message: String
    )

    /**
     * The stored list is split on line breaks, and it counts as present only if at least one line
     * has non-whitespace text. An empty string or a string of blank lines gives false.
     */
    private fun hasCustomDirectApps(): Boolean {
        return DataStore.individual.lineSequence().any { it.isNotBlank() }
    }

    /**
     * All three conditions must hold. proxyApps with bypass on, but an empty app list, is not
     * treated as the managed whitelist, and both selfCheck and applyRuntimeGuard act on that case.
     */
    private fun managedWhitelistActive(): Boolean {
        return DataStore.proxyApps && DataStore.bypass && hasCustomDirectApps()
    }

    /**
     * The list order decides the order of the merged lists (the first occurrence wins in distinct)
     * and the order of the per-pack lines in diagnostics. validate() requires each id to be
     * non-blank and unique, and fallbackSensitiveDomains selects one pack by its literal id.
     */
    val repairPacks: List<RepairPack> = listOf(
        RepairPack(
            id = "meta-mobile",
            displayName = "Meta mobile apps",
            reason = "Keep Instagram, Threads, Messenger and WhatsApp away from RU direct routing and UDP/QUIC stalls.",
            proxyDomains = listOf(
                "domain:instagram.com",
                "domain:cdninstagram.com",
                "domain:graph.instagram.com",
                "domain:graph-fallback.instagram.com",
                "domain:ig.me",
                "domain:igcdn.com",
                "domain:igtv.com",
                "domain:facebook.com",
                "domain:fbcdn.net",
                "domain:fbcdn-a.akamaihd.net",
                "domain:fbsbx.com",
                "domain:facebook.net",
                "domain:fb.com",
                "domain:m.me",
                "domain:messenger.com",
                "domain:threads.com",
                "domain:threads.net",
                "domain:meta.com",
                "domain:whatsapp.com",
                "domain:whatsapp.net",
                "domain:wa.me"
            ),
            udpProxyDomains = emptyList(),
            quicBlockPackages = listOf(
                "com.instagram.android",
                "com.facebook.katana",
                "com.facebook.orca",
                "com.facebook.lite",
                "com.facebook.mlite",
                "com.whatsapp",
                "com.whatsapp.w4b",
                "com.threads.android"
            ),
            tcpOnlyDomains = listOf(
                "domain:instagram.com",
                "domain:cdninstagram.com",
                "domain:graph.instagram.com",
                "domain:graph-fallback.instagram.com",
                "domain:ig.me",
                "domain:igcdn.com",
                "domain:igtv.com",
                "domain:facebook.com",
                "domain:fbcdn.net",
                "domain:fbcdn-a.akamaihd.net",
                "domain:fbsbx.com",
                "domain:facebook.net",
                "domain:fb.com",
                "domain:m.me",
                "domain:messenger.com",
                "domain:threads.com",
                "domain:threads.net",
                "domain:meta.com",
                "domain:whatsapp.com",
                "domain:whatsapp.net",
                "domain:wa.me"
            )
        ),
        RepairPack(
            id = "youtube-mobile",
            displayName = "YouTube mobile app",
            reason = "Keep YouTube media/API domains on the stable proxy and remote DNS path and force TCP startup when QUIC stalls.",
            proxyDomains = listOf(
                "domain:youtube.com",
                "domain:youtu.be",
                "domain:youtube-nocookie.com",
                "domain:googlevideo.com",
                "domain:ytimg.com",
                "domain:ggpht.com",
                "domain:gvt1.com",
                "domain:googleusercontent.com",
                "domain:youtubeeducation.com",
                "full:youtubei.googleapis.com",
                "full:youtube.googleapis.com",
                "full:www.youtube.com",
                "full:m.youtube.com",
                "full:music.youtube.com",
                "full:www.youtube-nocookie.com",
                "full:youtube-ui.l.google.com",
                "full:ytimg.l.google.com"
            ),
            udpProxyDomains = emptyList(),
            quicBlockPackages = listOf(
                "com.google.android.youtube",
                "com.google.android.apps.youtube.music",
                "com.google.android.apps.youtube.kids"
            ),
            tcpOnlyDomains = listOf(
                "domain:youtube.com",
                "domain:youtu.be",
                "domain:youtube-nocookie.com",
                "domain:googlevideo.com",
                "domain:ytimg.com",
                "domain:ggpht.com",
                "domain:gvt1.com",
                "domain:googleusercontent.com",
                "domain:youtubeeducation.com",
                "full:youtubei.googleapis.com",
                "full:youtube.googleapis.com",
                "full:www.youtube.com",
                "full:m.youtube.com",
                "full:music.youtube.com",
                "full:www.youtube-nocookie.com",
                "full:youtube-ui.l.google.com",
                "full:ytimg.l.google.com"
            )
        ),
        RepairPack(
            id = "tradingview-realtime",
            displayName = "TradingView realtime",
            reason = "Keep TradingView chart, data and alert WebSocket traffic on the stable proxy/DNS path and skip broken QUIC startup.",
            proxyDomains = listOf(
                "domain:tradingview.com",
                "domain:tradingview-widget.com",
                "full:pricealerts.tradingview.com"
            ),
            udpProxyDomains = emptyList(),
            tcpOnlyDomains = listOf(
                "domain:tradingview.com",
                "domain:tradingview-widget.com"
            )
        ),
        RepairPack(
            id = "ai-web",
            displayName = "AI web apps",
            reason = "Keep AI startup API/static domains on the stable proxy and remote DNS path.",
            proxyDomains = listOf(
                "domain:chatgpt.com",
                "domain:openai.com",
                "domain:oaistatic.com",
                "domain:oaiusercontent.com",
                "domain:arkoselabs.com",
                "full:gemini.google.com",
                "full:aistudio.google.com",
                "domain:generativelanguage.googleapis.com",
                "domain:grok.com",
                "domain:x.ai",
                "domain:x.com"
            ),
            udpProxyDomains = emptyList()
        ),
        RepairPack(
            id = "telegram-mobile",
            displayName = "Telegram mobile",
            reason = "Keep Telegram API, Web, media CDN candidates and native DC ranges on the stable proxy/DNS path for streaming and large downloads.",
            proxyDomains = FobosStreamingMediaProfile.telegramProxyDomains,
            proxyIpRanges = FobosStreamingMediaProfile.telegramProxyIpRanges,
            udpProxyDomains = emptyList(),
            quicBlockPackages = FobosStreamingMediaProfile.telegramPackages,
            tcpOnlyDomains = FobosStreamingMediaProfile.telegramProxyDomains
        ),
        RepairPack(
            id = "site-domain-fallback",
            displayName = "Domain fallback sites",
            reason = "Use protected tunneled DNS and TCP-only proxy routing for sites where domain connects can stall but pre-resolved IPv4 paths stay stable.",
            proxyDomains = listOf(
                "full:rutracker.org",
                "full:www.rutracker.org",
                "domain:rutracker.org",
                "domain:rutracker.cc",
                "domain:rutracker.cr",
                "domain:rutracker.me",
                "domain:rutracker.net",
                "domain:rutracker.nl",
                "domain:rutrk.org",
                "domain:maintracker.org"
            ),
            udpProxyDomains = emptyList(),
            tcpOnlyDomains = listOf(
                "full:rutracker.org",
                "full:www.rutracker.org",
                "domain:rutracker.org",
                "domain:rutracker.cc",
                "domain:rutracker.cr",
                "domain:rutracker.me",
                "domain:rutracker.net",
                "domain:rutracker.nl",
                "domain:rutrk.org",
                "domain:maintracker.org"
            )
        ),
        RepairPack(
            id = "ru-operator-intercepted",
            displayName = "RU operator-intercepted sites",
            reason = "Some content sites (any TLD: .ru, .ink, ...) are DPI-intercepted by Russian carriers (MegaFon/MTS/Beeline/Rostelecom/Tele2): direct HTTP is 302-redirected to an RKN block page (e.g. megafonpro.ru/rkn-auth) and direct HTTPS gets a substituted self-signed cert, so the site fails on the RU-direct path. These are normally .ru -> direct, but the operator block only happens on the local carrier; routing them through the clean foreign proxy egress (which matches BEFORE the .ru-direct rule) + remote DNS makes them open. Operator-agnostic: the proxy egress bypasses whichever carrier is intercepting. Seeded with sites proven blocked on-device; the tester's operator-interception probe reports more to add here.",
            proxyDomains = listOf(
                "domain:amdm.ru",
                "domain:muzland.ru",
                "domain:coldfilm.ink"
            ),
            udpProxyDomains = emptyList(),
            tcpOnlyDomains = listOf(
                "domain:amdm.ru",
                "domain:muzland.ru",
                "domain:coldfilm.ink"
            )
        )
    )

    /**
     * Rules are kept as whole strings, so "domain:a" and "full:a" are two separate entries. Only
     * exact duplicates across packs collapse to one, keeping the position of the first.
     */
    val proxyDomains: List<String> = repairPacks
        .flatMap { it.proxyDomains }
        .distinct()

    /**
     * Only the pack with id telegram-mobile sets proxyIpRanges; the rest use the empty default.
     * This list is therefore that pack's ranges with duplicates removed.
     */
    val proxyIpRanges: List<String> = repairPacks
        .flatMap { it.proxyIpRanges }
        .distinct()

    /**
     * Every pack in repairPacks sets udpProxyDomains to emptyList(), so this union is empty with
     * the packs listed here.
     */
    val udpProxyDomains: List<String> = repairPacks
        .flatMap { it.udpProxyDomains }
        .distinct()

    /**
     * No pack here sets quicBlockDomains, so each contributes the empty default and this list is
     * empty.
     */
    val quicBlockDomains: List<String> = repairPacks
        .flatMap { it.quicBlockDomains }
        .distinct()

    val quicBlockPackages: List<String> = repairPacks
        .flatMap { it.quicBlockPackages }
        .distinct()

    /**
     * The pack with id ai-web sets no tcpOnlyDomains. It inherits its empty quicBlockDomains and
     * adds nothing here, even though its proxyDomains is non-empty.
     */
    val tcpOnlyDomains: List<String> = repairPacks
        .flatMap { it.tcpOnlyDomains }
        .distinct()

    /**
     * No pack overrides remoteDnsDomains, so each pack's value equals its proxyDomains. This list
     * holds the same entries, in the same order, as proxyDomains above.
     */
    val remoteDnsDomains: List<String> = repairPacks
        .flatMap { it.remoteDnsDomains }
        .distinct()

    /**
     * The pack is selected by a literal id string. Renaming that pack's id would leave this list
     * empty without any validate() issue. With the current pack it holds ten distinct rules.
     */
    val fallbackSensitiveDomains: List<String> = repairPacks
        .filter { it.id == "site-domain-fallback" }
        .flatMap { it.proxyDomains }
        .distinct()

    /**
     * Builds a multi-line text block: a header and the pack count, one summary line from each
     * sibling engine, the stored feature flags, and one count line per pack. trim() removes the
     * trailing newline left by the last appendLine.
     */
    fun diagnostics(): String {
        return buildString {
            appendLine("FOBOS Adaptive Engine")
            appendLine("repairPacks=${repairPacks.size}")
            appendLine(FobosBatteryGovernor.diagnostics())
            appendLine(FobosAppPlaybooks.diagnostics())
            appendLine(FobosRouteBrain.diagnostics())
            appendLine(FobosFallbackSensitiveRoutePolicy.diagnostics())
            appendLine(FobosCoreAdapterRegistry.diagnosticSummary())
            appendLine(FobosSingBoxConfigBuilder.diagnosticSummary())
            appendLine(FobosTelegramSustainedDownloadProofGate.diagnostics())
            appendLine(FobosTelegramThroughputDropAnalyzer.diagnostics())
            appendLine(FobosRapidRebalanceEngine.diagnostics())
            // The stored settings are printed next to their runtime-enabled counterparts, so a
            // setting that is on but gated off shows as a mismatched pair.
            appendLine(
                "fobos04Experimental=${DataStore.fobos04ExperimentalEnabled} " +
                    "fobosSingBoxExperimental=${DataStore.fobosSingBoxExperimentalEnabled} " +
                    "useSingBoxRuntime=${DataStore.fobosUseSingBoxRuntimeEnabled} " +
                    "singBoxRuntimeProfileId=${DataStore.fobosSingBoxRuntimeProfileId} " +
                    "qualitySetting=${DataStore.fobosQualityEngine} " +
                    "qualityRuntime=${DataStore.fobosQualityEngineRuntimeEnabled} " +
                    "bestIpSetting=${DataStore.fobosBestIpCdnBrain} " +
                    "bestIpRuntime=${DataStore.fobosBestIpCdnBrainRuntimeEnabled}"
            )
            appendLine(FobosStreamingMediaProfile.diagnostics())
            // For the tradingview-realtime pack this prints proxy=3, proxyIps=0, udpProxy=0,
            // quicBlock=0, udp443Packages=0, remoteDns=3. tcpOnlyDomains has no count on this
            // line.
            repairPacks.forEach { pack ->
                appendLine(
                    "${pack.id}: proxy=${pack.proxyDomains.size}, proxyIps=${pack.proxyIpRanges.size}, udpProxy=${pack.udpProxyDomains.size}, " +
                        "quicBlock=${pack.quicBlockDomains.size}, udp443Packages=${pack.quicBlockPackages.size}, " +
                        "remoteDns=${pack.remoteDnsDomains.size}"
                )
            }
            appendLine("fallbackSensitive=${fallbackSensitiveDomains.size}")
        }.trim()
    }

    /**
     * Read-only: it changes no setting, so the findings describe the current stored state.
     * Structural problems come first as ERROR, then setting checks as WARNING or INFO, and an "ok"
     * entry closes the list only if nothing above INFO was found.
     */
    fun selfCheck(): List<SelfCheckFinding> {
        val findings = mutableListOf<SelfCheckFinding>()
        validate().forEach { issue ->
            findings += SelfCheckFinding(Severity.ERROR, "repair-pack-invalid", issue)
        }
        // Issue lists from the route brain and the app playbooks are wrapped with fixed ids. Each
        // issue string becomes one ERROR finding.
        FobosRouteBrain.validate().forEach { issue ->
            findings += SelfCheckFinding(Severity.ERROR, "route-brain-invalid", issue)
        }
        // The playbooks are validated against the id sets of both the repair packs and the
        // route-brain policy packs, so a playbook that names an id missing from either set shows
        // up here.
        FobosAppPlaybooks.validate(
            repairPacks.map { it.id }.toSet(),
            FobosRouteBrain.policyPacks.map { it.id }.toSet()
        ).forEach { issue ->
            findings += SelfCheckFinding(Severity.ERROR, "app-playbook-invalid", issue)
        }
        // Governor findings are always re-labelled WARNING, whatever severity the governor itself
        // used, so any governor finding suppresses the "ok" entry.
        FobosBatteryGovernor.findings().forEach { finding ->
            findings += SelfCheckFinding(Severity.WARNING, finding.id, finding.message)
        }

        // A routeMode of 0 is what the message calls RULE; any other value counts as bypassing
        // adaptive routing.
        if (DataStore.routeMode != 0) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "route-mode",
                "Route mode is not RULE; adaptive app/domain routing is bypassed."
            )
        }
        if (!DataStore.fobosRouteBrain) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "route-brain",
                "FOBOS Route Brain is disabled; adaptive route policies will not protect problematic app paths."
            )
        }
        // This is INFO rather than a warning. applyRuntimeGuard turns fobosSelfHealingTunnel off,
        // so right after the guard runs this finding appears every time without blocking the "ok"
        // entry.
        if (!DataStore.fobosSelfHealingTunnel) {
            findings += SelfCheckFinding(
                Severity.INFO,
                "self-healing",
                "Self-Healing Tunnel is disabled for 0.3.x recovery mode; watchdog probes and VPN restarts will not run."
            )
        }
        // Both gated-setting findings are INFO, so a gated setting alone never turns a clean pass
        // into a warning.
        if (DataStore.fobosQualityEngine && !DataStore.fobos04ExperimentalEnabled) {
            findings += SelfCheckFinding(
                Severity.INFO,
                "quality-engine-gated",
                "FOBOS Quality Engine setting is ignored until fobos04Experimental=true."
            )
        }
        if (DataStore.fobosBestIpCdnBrain && !DataStore.fobos04ExperimentalEnabled) {
            findings += SelfCheckFinding(
                Severity.INFO,
                "best-ip-cdn-brain-gated",
                "FOBOS Best-IP/CDN Brain setting is ignored until fobos04Experimental=true."
            )
        }
        // Fires when the experimental flag is on but the registry's actual backend is still
        // something other than SING_BOX.
        if (
            DataStore.fobosSingBoxExperimentalEnabled &&
            FobosCoreAdapterRegistry.selection().actual != FobosCoreBackend.SING_BOX
        ) {
            findings += SelfCheckFinding(
                Severity.INFO,
                "sing-box-core-gated",
                "sing-box experimental flag is set, but the one-profile runtime gate is not active or launch health is not proven; current SagerNet/welletor remains active."
            )
        }
        if (DataStore.serviceMode != Key.MODE_VPN) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "service-mode",
                "Service mode is not VPN, traffic may leave Android outside the protected TUN path."
            )
        }
        if (!DataStore.enableDnsRouting) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "dns-routing",
                "DNS routing is disabled, app repair packs may resolve through the wrong DNS path."
            )
        }
        // The stored value is trimmed and lower-cased with Locale.ROOT before comparing. A value
        // with leading spaces or an upper-case scheme still matches, while a different host or
        // scheme does not.
        if (DataStore.remoteDns.trim().lowercase(Locale.ROOT) != STABLE_REMOTE_DNS) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "remote-dns-isolation",
                "Remote DNS is not locked to the stable tunneled runtime resolver."
            )
        }
        // One finding covers two separate causes: local DNS in use, or a direct resolver that
        // differs from the constant. applyRuntimeGuard repairs these as two separate changes.
        if (
            DataStore.useLocalDnsAsDirectDns ||
            DataStore.directDns.trim().lowercase(Locale.ROOT) != STABLE_DIRECT_DNS
        ) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "direct-dns-isolation",
                "Direct DNS is not locked to the stable tunneled runtime resolver; Android/operator DNS can poison or stall routing."
            )
        }
        // The query strategy is compared as an exact, case-sensitive string, so any spelling other
        // than "UseIPv4" counts as a mismatch.
        if (DataStore.directDnsQueryStrategy != "UseIPv4") {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "direct-dns-query-strategy",
                "Direct DNS is not locked to IPv4, which can reopen IPv6 edge cases on mobile networks."
            )
        }
        if (DataStore.appendHttpProxy) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "system-http-proxy",
                "System HTTP proxy is enabled; this previously caused app-specific slowdowns."
            )
        }
        if (DataStore.requireHttp) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "legacy-http-inbound",
                "Legacy local HTTP inbound is enabled; FOBOS fast path uses SOCKS/Naive and should keep HTTP disabled."
            )
        }
        if (DataStore.enableFakeDns) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "fakedns",
                "FakeDNS is enabled; keep it disabled unless a profile explicitly needs it."
            )
        }
        // Any one of the three debug settings triggers this finding; a logLevel other than 0
        // counts as verbose.
        if (DataStore.enableDebug || DataStore.logLevel != 0 || DataStore.enablePcap) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "debug-output",
                "Debug logging or PCAP is enabled; this can expose connection secrets locally."
            )
        }
        // These four settings are grouped into a single slow-path finding, so the message does not
        // say which one is on.
        if (
            DataStore.enableFragment ||
            DataStore.enableFragmentForDirect ||
            DataStore.appTrafficStatistics ||
            DataStore.profileTrafficStatistics
        ) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "slow-path",
                "One or more expensive statistics/fragmentation options are enabled."
            )
        }
        if (DataStore.destinationOverride) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "destination-override",
                "Destination override is enabled; this can mutate app connections and cause stalls."
            )
        }
        if (DataStore.acquireWakeLock) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "wake-lock",
                "Wake lock is enabled; this keeps the CPU awake and can drain battery."
            )
        }
        if (DataStore.interruptReusedConnections) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "network-interruptions",
                "Forced network interface interruption is enabled; this can pause active app sessions."
            )
        }
        if (!DataStore.enableVPNInterfaceIPv6Address) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "ipv6-leak-guard",
                "VPN IPv6 interface route is disabled; Android may let IPv6/WebRTC traffic bypass the tunnel."
            )
        }
        // With proxyApps on and bypass off, the third condition holds and the finding fires. With
        // proxyApps and bypass both on but a blank app list, it fires as well. It stays silent
        // only when none of the three conditions holds.
        if (
            DataStore.allowAppsBypassVpn ||
            DataStore.allowAccess ||
            (DataStore.proxyApps && !managedWhitelistActive())
        ) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "bypass-surface",
                "Unsafe app bypass, legacy per-app routing or LAN access is enabled; this increases leak and instability surface."
            )
        }
        if (
            DataStore.requireTransproxy ||
            DataStore.requireDnsInbound ||
            DataStore.hijackDns
        ) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "legacy-inbounds",
                "Legacy transproxy/DNS inbound/hijack mode is enabled; this is unnecessary for the main VPN path."
            )
        }
        if (DataStore.tunImplementation != Key.TUN_IMPLEMENTATION_SYSTEM) {
            findings += SelfCheckFinding(
                Severity.WARNING,
                "tun-implementation",
                "TUN implementation is not SYSTEM, which is usually slower on this build."
            )
        }

        // Only informational findings so far: report a clean pass.
        if (findings.none { it.severity != Severity.INFO }) {
            findings += SelfCheckFinding(
                Severity.INFO,
                "ok",
                "Shield Core checks passed."
            )
        }
        // The list keeps insertion order, which is the order of the checks above. selfCheckReport
        // prints it in that order.
        return findings
    }

    /**
     * Each block writes only when the stored value differs from its target, and records one INFO
     * entry through repair. If DataStore reads back what was written, an immediate second call
     * makes no change in this method's own blocks, and its list holds only what
     * FobosBatteryGovernor returns.
     */
    fun applyRuntimeGuard(): List<SelfCheckFinding> {
        val changes = mutableListOf<SelfCheckFinding>()

        // apply() runs before the record is added. If a write throws, that change is not recorded,
        // and the exception leaves applyRuntimeGuard, skipping every later repair.
        fun repair(id: String, message: String, apply: () -> Unit) {
            apply()
            changes += SelfCheckFinding(Severity.INFO, id, message)
        }

        if (DataStore.routeMode != 0) {
            repair("route-mode", "Runtime Guard restored RULE route mode.") {
                DataStore.routeMode = 0
            }
        }
        if (DataStore.serviceMode != Key.MODE_VPN) {
            repair("service-mode", "Runtime Guard restored VPN service mode.") {
                DataStore.serviceMode = Key.MODE_VPN
            }
        }
        if (!DataStore.fobosRouteBrain) {
            repair("route-brain", "Runtime Guard enabled FOBOS Route Brain.") {
                DataStore.fobosRouteBrain = true
            }
        }
        // The five direct-routing flags are only ever switched on here; none of these blocks turns
        // a direct rule off.
        if (!DataStore.fobosRussianAppBypass) {
            repair("smart-direct", "Runtime Guard enabled FOBOS smart direct bypass.") {
                DataStore.fobosRussianAppBypass = true
            }
        }
        if (!DataStore.fobosDirectRuServices) {
            repair("smart-direct-ru", "Runtime Guard enabled RU service direct rules.") {
                DataStore.fobosDirectRuServices = true
            }
        }
        if (!DataStore.fobosDirectBanks) {
            repair("smart-direct-banks", "Runtime Guard enabled bank direct rules.") {
                DataStore.fobosDirectBanks = true
            }
        }
        if (!DataStore.fobosDirectMarketplaces) {
            repair("smart-direct-marketplaces", "Runtime Guard enabled marketplace direct rules.") {
                DataStore.fobosDirectMarketplaces = true
            }
        }
        if (!DataStore.fobosDirectMedia) {
            repair("smart-direct-media", "Runtime Guard enabled media direct rules.") {
                DataStore.fobosDirectMedia = true
            }
        }
        // This is the reverse of most blocks: the setting is forced off. As a result selfCheck's
        // self-healing INFO finding follows every guard run.
        if (DataStore.fobosSelfHealingTunnel) {
            repair("self-healing-passive", "Runtime Guard disabled FOBOS Self-Healing Tunnel for 0.3.x recovery mode.") {
                DataStore.fobosSelfHealingTunnel = false
            }
        }
        // Only the dependent settings are cleared; fobos04ExperimentalEnabled itself is never
        // changed, so enabling that flag first keeps these settings on.
        if (DataStore.fobosQualityEngine && !DataStore.fobos04ExperimentalEnabled) {
            repair("quality-engine", "Runtime Guard disabled FOBOS Quality Engine because fobos04Experimental is not enabled.") {
                DataStore.fobosQualityEngine = false
            }
        }
        if (DataStore.fobosBestIpCdnBrain && !DataStore.fobos04ExperimentalEnabled) {
            repair("best-ip-cdn-brain", "Runtime Guard disabled FOBOS Best-IP/CDN Brain because fobos04Experimental is not enabled.") {
                DataStore.fobosBestIpCdnBrain = false
            }
        }
        if (!DataStore.enableDnsRouting) {
            repair("dns-routing", "Runtime Guard enabled DNS routing.") {
                DataStore.enableDnsRouting = true
            }
        }
        // The constant is written exactly as declared, so the normalized comparison in selfCheck
        // matches on the next run.
        if (DataStore.remoteDns.trim().lowercase(Locale.ROOT) != STABLE_REMOTE_DNS) {
            repair("remote-dns-isolation", "Runtime Guard restored stable tunneled runtime DNS.") {
                DataStore.remoteDns = STABLE_REMOTE_DNS
            }
        }
        // The remote query strategy is forced here as well, although selfCheck checks only the
        // direct strategy.
        if (DataStore.remoteDnsQueryStrategy != "UseIPv4") {
            repair("remote-dns-query-strategy", "Runtime Guard restored IPv4 remote DNS strategy.") {
                DataStore.remoteDnsQueryStrategy = "UseIPv4"
            }
        }
        // The direct resolver value and the local-DNS switch are repaired separately. With both
        // wrong, two entries are recorded, while selfCheck reported them as one finding.
        if (DataStore.directDns.trim().lowercase(Locale.ROOT) != STABLE_DIRECT_DNS) {
            repair("direct-dns", "Runtime Guard restored stable tunneled DNS for direct routing.") {
                DataStore.directDns = STABLE_DIRECT_DNS
            }
        }
        if (DataStore.useLocalDnsAsDirectDns) {
            repair("direct-dns-isolation", "Runtime Guard disabled Android/operator DNS for direct routing.") {
                DataStore.useLocalDnsAsDirectDns = false
            }
        }
        if (DataStore.directDnsQueryStrategy != "UseIPv4") {
            repair("direct-dns-query-strategy", "Runtime Guard restored IPv4 direct DNS strategy.") {
                DataStore.directDnsQueryStrategy = "UseIPv4"
            }
        }
        if (DataStore.appendHttpProxy) {
            repair("system-http-proxy", "Runtime Guard disabled system HTTP proxy.") {
                DataStore.appendHttpProxy = false
            }
        }
        if (DataStore.requireHttp) {
            repair("legacy-http-inbound", "Runtime Guard disabled legacy local HTTP inbound for the stable SOCKS/Naive path.") {
                DataStore.requireHttp = false
            }
        }
        if (DataStore.enableFakeDns) {
            repair("fakedns", "Runtime Guard disabled FakeDNS.") {
                DataStore.enableFakeDns = false
            }
        }
        if (DataStore.enablePcap) {
            repair("pcap", "Runtime Guard disabled PCAP capture.") {
                DataStore.enablePcap = false
            }
        }
        if (DataStore.enableDebug) {
            repair("debug", "Runtime Guard disabled developer debug mode.") {
                DataStore.enableDebug = false
            }
        }
        if (DataStore.logLevel != 0) {
            repair("log-level", "Runtime Guard disabled verbose logging.") {
                DataStore.logLevel = 0
            }
        }
        if (DataStore.enableFragment) {
            repair("tls-fragmentation", "Runtime Guard disabled TLS fragmentation for the fast path.") {
                DataStore.enableFragment = false
            }
        }
        if (DataStore.enableFragmentForDirect) {
            repair("direct-fragmentation", "Runtime Guard disabled direct-route TLS fragmentation.") {
                DataStore.enableFragmentForDirect = false
            }
        }
        // Traffic sniffing is turned off here, but selfCheck has no finding for it.
        if (DataStore.trafficSniffing) {
            repair("traffic-sniffing", "Runtime Guard disabled traffic sniffing for the fast path.") {
                DataStore.trafficSniffing = false
            }
        }
        if (DataStore.destinationOverride) {
            repair("destination-override", "Runtime Guard disabled destination override for the fast path.") {
                DataStore.destinationOverride = false
            }
        }
        if (DataStore.appTrafficStatistics) {
            repair("app-traffic-statistics", "Runtime Guard disabled per-app traffic statistics.") {
                DataStore.appTrafficStatistics = false
            }
        }
        if (DataStore.profileTrafficStatistics) {
            repair("profile-traffic-statistics", "Runtime Guard disabled profile traffic counters.") {
                DataStore.profileTrafficStatistics = false
            }
        }
        if (DataStore.acquireWakeLock) {
            repair("wake-lock", "Runtime Guard disabled wake lock to reduce battery drain.") {
                DataStore.acquireWakeLock = false
            }
        }
        if (DataStore.interruptReusedConnections) {
            repair("network-interruptions", "Runtime Guard disabled forced interface interruption.") {
                DataStore.interruptReusedConnections = false
            }
        }
        if (!DataStore.enableVPNInterfaceIPv6Address) {
            repair("ipv6-leak-guard", "Runtime Guard enabled VPN IPv6 routing to prevent direct IPv6 leaks.") {
                DataStore.enableVPNInterfaceIPv6Address = true
            }
        }
        if (DataStore.allowAppsBypassVpn) {
            repair("app-vpn-bypass", "Runtime Guard disabled Android VPN bypass.") {
                DataStore.allowAppsBypassVpn = false
            }
        }
        // Order matters here. With proxyApps on, bypass off and a non-blank app list, this block
        // sets bypass to true, so managedWhitelistActive() is true at the next check and proxyApps
        // is kept. With a blank list this block is skipped and the next one turns proxyApps off.
        if (DataStore.proxyApps && !DataStore.bypass && hasCustomDirectApps()) {
            repair("direct-whitelist-mode", "Runtime Guard converted legacy per-app mode to FOBOS direct whitelist mode.") {
                DataStore.bypass = true
            }
        }
        // This reaches proxyApps that stays on without a usable whitelist, that is, with an empty
        // list whether bypass is on or off.
        if (DataStore.proxyApps && !managedWhitelistActive()) {
            repair("per-app-routing", "Runtime Guard disabled empty or unsafe legacy per-app routing.") {
                DataStore.proxyApps = false
            }
        }
        if (DataStore.allowAccess) {
            repair("lan-access", "Runtime Guard closed LAN access to local proxy inbounds.") {
                DataStore.allowAccess = false
            }
        }
        if (DataStore.requireTransproxy) {
            repair("transproxy", "Runtime Guard disabled legacy transproxy inbound.") {
                DataStore.requireTransproxy = false
            }
        }
        if (DataStore.requireDnsInbound) {
            repair("dns-inbound", "Runtime Guard disabled legacy DNS inbound.") {
                DataStore.requireDnsInbound = false
            }
        }
        if (DataStore.hijackDns) {
            repair("dns-hijack", "Runtime Guard disabled DNS hijack mode.") {
                DataStore.hijackDns = false
            }
        }
        // Besides the TUN choice, the four domain-strategy settings below are forced to "AsIs" by
        // exact string comparison.
        if (DataStore.tunImplementation != Key.TUN_IMPLEMENTATION_SYSTEM) {
            repair("tun-implementation", "Runtime Guard restored SYSTEM requested TUN implementation.") {
                DataStore.tunImplementation = Key.TUN_IMPLEMENTATION_SYSTEM
            }
        }
        if (DataStore.domainStrategy != "AsIs") {
            repair("domain-strategy", "Runtime Guard restored AsIs domain strategy.") {
                DataStore.domainStrategy = "AsIs"
            }
        }
        if (DataStore.outboundDomainStrategy != "AsIs") {
            repair("outbound-domain-strategy", "Runtime Guard restored AsIs outbound domain strategy.") {
                DataStore.outboundDomainStrategy = "AsIs"
            }
        }
        if (DataStore.outboundDomainStrategyForDirect != "AsIs") {
            repair("direct-domain-strategy", "Runtime Guard restored AsIs direct domain strategy.") {
                DataStore.outboundDomainStrategyForDirect = "AsIs"
            }
        }
        if (DataStore.outboundDomainStrategyForServer != "AsIs") {
            repair("server-domain-strategy", "Runtime Guard restored AsIs server domain strategy.") {
                DataStore.outboundDomainStrategyForServer = "AsIs"
            }
        }

        // Governor changes come last and are re-labelled INFO with their own ids and messages, so
        // they follow every change made by this method.
        FobosBatteryGovernor.applyRuntimeGuard().forEach {
            changes += SelfCheckFinding(Severity.INFO, it.id, it.message)
        }

        return changes
    }

    /**
     * The default argument is evaluated on each call without an argument, so such a call runs
     * selfCheck() again. Each finding becomes a line such as "WARNING/route-mode: Route mode is
     * not RULE; ...", placed after the diagnostics block and the count.
     */
    fun selfCheckReport(findings: List<SelfCheckFinding> = selfCheck()): String {
        return buildString {
            appendLine(diagnostics())
            appendLine("selfCheck=${findings.size}")
            findings.forEach { finding ->
                appendLine("${finding.severity}/${finding.id}: ${finding.message}")
            }
        }.trim()
    }

    /**
     * The guard runs before the check, so the report reflects repaired settings. Its change list
     * is logged first as one info message of "id: message" lines, and only if something changed.
     */
    fun logSelfCheck() {
        val changes = applyRuntimeGuard()
        if (changes.isNotEmpty()) {
            Logs.i(changes.joinToString("\n") { "${it.id}: ${it.message}" })
        }
        // The findings are computed once and passed in, so the report and the choice of log level
        // rest on the same list.
        val findings = selfCheck()
        val message = selfCheckReport(findings)
        // A report whose findings are all INFO goes to the info log; a single ERROR or WARNING
        // moves the whole report to the warning log.
        if (findings.any { it.severity == Severity.ERROR || it.severity == Severity.WARNING }) {
            Logs.w(message)
        } else {
            Logs.i(message)
        }
    }

    /**
     * Returns readable issue strings; an empty list means every pack passed. Domain rules are
     * checked only for their prefix. Package names and IP ranges are checked only for being blank,
     * so a malformed range such as "abc" passes.
     */
    fun validate(): List<String> {
        val issues = mutableListOf<String>()
        val ids = mutableSetOf<String>()
        repairPacks.forEach { pack ->
            if (pack.id.isBlank()) issues += "repair pack has empty id"
            // add() returns false on the second occurrence of an id, so each repeat is reported
            // once per extra copy. A blank id used twice is reported both as blank and as a
            // duplicate.
            if (!ids.add(pack.id)) issues += "duplicate repair pack id: ${pack.id}"
            // Only proxyDomains must be non-empty; the other lists may be empty, as most of them
            // are in the packs above.
            if (pack.proxyDomains.isEmpty()) issues += "${pack.id}: proxyDomains is empty"
            listOf(
                "proxyDomains" to pack.proxyDomains,
                "udpProxyDomains" to pack.udpProxyDomains,
                "quicBlockDomains" to pack.quicBlockDomains,
                "tcpOnlyDomains" to pack.tcpOnlyDomains,
                "remoteDnsDomains" to pack.remoteDnsDomains
            ).forEach { (field, values) ->
                values.forEach { domain ->
                    if (!isSupportedDomainRule(domain)) {
                        issues += "${pack.id}: $field contains unsupported rule: $domain"
                    }
                }
            }
            pack.quicBlockPackages.forEach { packageName ->
                if (packageName.isBlank()) {
                    issues += "${pack.id}: quicBlockPackages contains blank package name"
                }
            }
            // Ranges are not parsed here, so any non-blank string is accepted.
            pack.proxyIpRanges.forEach { cidr ->
                if (cidr.isBlank()) {
                    issues += "${pack.id}: proxyIpRanges contains blank IP range"
                }
            }
        }
        return issues
    }

    /**
     * Only the prefix is tested. "domain:" with nothing after it passes, and a "regexp:" pattern
     * is not compiled, while a prefix such as "keyword:" is rejected.
     */
    private fun isSupportedDomainRule(value: String): Boolean {
        return value.startsWith("domain:") ||
            value.startsWith("full:") ||
            value.startsWith("regexp:")
    }
}
