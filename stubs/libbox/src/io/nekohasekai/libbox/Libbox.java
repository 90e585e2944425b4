/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

import java.io.File;

/** Entry points of the core. */
public final class Libbox {
    static volatile SetupOptions setupOptions;

    private Libbox() {
    }

    /** Process-wide setup; may run again with new options. Creates the core's directories. */
    public static void setup(SetupOptions options) throws Exception {
        for (String path : new String[]{options.basePath, options.workingPath, options.tempPath}) {
            if (path != null && !path.isEmpty()) {
                File dir = new File(path);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("mkdir " + path + ": failed");
            }
        }
        setupOptions = options;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platformInterface) {
        return new CommandServer(handler, platformInterface);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    public static String version() {
        return "stand-in";
    }

    /** Throws when the configuration is not one the core can run. */
    public static void checkConfig(String configContent) throws Exception {
        CoreConfig.parse(configContent);
    }
}
