/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

import java.util.LinkedHashSet;
import java.util.Set;

/** What a command client subscribes to (command 1 = status) and how often, in nanoseconds. */
public final class CommandClientOptions {
    static final int COMMAND_STATUS = 1;

    final Set<Integer> commands = new LinkedHashSet<>();
    private long statusInterval = 1_000_000_000L;

    public CommandClientOptions() {
    }

    public void addCommand(int command) {
        commands.add(command);
    }

    public long getStatusInterval() {
        return statusInterval;
    }

    public void setStatusInterval(long value) {
        statusInterval = value;
    }
}
