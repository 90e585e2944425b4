/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

/** Connects to the running service and streams its status to the handler until disconnected. */
public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private volatile Thread streamThread;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public synchronized void connect() throws Exception {
        CommandServer server = CommandServer.running();
        if (server == null) throw new Exception("connect command server: service not running");
        disconnect();
        handler.connected();
        if (!options.commands.contains(CommandClientOptions.COMMAND_STATUS)) return;
        long intervalNs = Math.max(options.getStatusInterval(), 1_000_000L);
        Thread thread = new Thread(() -> {
            while (streamThread == Thread.currentThread()) {
                if (!server.serviceRunning()) {
                    streamThread = null;
                    handler.disconnected("service closed");
                    return;
                }
                handler.writeStatus(server.status());
                try {
                    Thread.sleep(intervalNs / 1_000_000L, (int) (intervalNs % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "libbox-command-client");
        thread.setDaemon(true);
        streamThread = thread;
        thread.start();
    }

    public synchronized void disconnect() {
        Thread thread = streamThread;
        if (thread == null) return;
        streamThread = null;
        thread.interrupt();
        handler.disconnected(null);
    }
}
