/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

/** Implemented by the app; receives what a connected command client streams. */
public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void setDefaultLogLevel(int level);

    void clearLogs();

    void writeLogs(LogIterator messageList);

    void writeStatus(StatusMessage message);

    void writeGroups(OutboundGroupIterator message);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void writeConnectionEvents(ConnectionEvents message);
}
