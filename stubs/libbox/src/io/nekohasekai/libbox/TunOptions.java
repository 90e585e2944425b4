/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

/** Passed to PlatformInterface.openTun; the app does not read it. */
public final class TunOptions {
    TunOptions() {
    }
}
