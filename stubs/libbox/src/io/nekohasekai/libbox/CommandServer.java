/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

/**
 * Runs one service from a configuration. Starting a configuration with a tun inbound asks the
 * platform for the TUN descriptor (openTun) before it returns. The descriptor stays owned by the
 * platform: the core does not close it. The stand-in moves no packets.
 */
public final class CommandServer {
    private static volatile CommandServer running;

    private final CommandServerHandler handler;
    private final PlatformInterface platformInterface;
    private boolean closed;
    private int tunFd = -1;

    CommandServer(CommandServerHandler handler, PlatformInterface platformInterface) {
        this.handler = handler;
        this.platformInterface = platformInterface;
    }

    /** The server whose service is running, or null. */
    static CommandServer running() {
        return running;
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (closed) throw new Exception("command server closed");
        if (Libbox.setupOptions == null) throw new Exception("libbox: setup not called");
        CoreConfig config = CoreConfig.parse(configContent);
        if (config.tunInbound == null) throw new Exception("start service: missing tun inbound");
        stopService();
        tunFd = platformInterface.openTun(new TunOptions());
        running = this;
    }

    public synchronized void closeService() {
        stopService();
    }

    public synchronized void close() {
        stopService();
        closed = true;
    }

    synchronized boolean serviceRunning() {
        return tunFd >= 0;
    }

    /** The stand-in forwards nothing, so its traffic counters are zero. */
    StatusMessage status() {
        return new StatusMessage(0L, 0L, 0L, 0L, 0);
    }

    private void stopService() {
        tunFd = -1;
        if (running == this) running = null;
    }
}
