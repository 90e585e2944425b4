/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

/** Implemented by the app; receives requests from the command server. */
public interface CommandServerHandler {
    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    void writeDebugMessage(String message);

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;
}
