/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

/** Start options; the app passes the defaults unchanged. */
public final class OverrideOptions {
    public OverrideOptions() {
    }
}
