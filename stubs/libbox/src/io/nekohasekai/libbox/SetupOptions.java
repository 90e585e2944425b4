/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

/** Process-wide options handed to Libbox.setup. */
public final class SetupOptions {
    String basePath = "";
    String workingPath = "";
    String tempPath = "";
    boolean fixAndroidStack;
    int commandServerListenPort;
    String commandServerSecret = "";
    long logMaxLines;
    boolean debug;

    public SetupOptions() {
    }

    public void setBasePath(String value) { basePath = value; }

    public void setWorkingPath(String value) { workingPath = value; }

    public void setTempPath(String value) { tempPath = value; }

    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }

    public void setCommandServerListenPort(int value) { commandServerListenPort = value; }

    public void setCommandServerSecret(String value) { commandServerSecret = value; }

    public void setLogMaxLines(long value) { logMaxLines = value; }

    public void setDebug(boolean value) { debug = value; }
}
