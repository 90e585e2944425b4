/*
 * Stand-in for the native core library libbox (io.nekohasekai.libbox), an engine that is not
 * rebuilt here. Only the members the app uses.
 */
package io.nekohasekai.libbox;

/** Opaque to the app: used only as a type. */
public interface LocalDNSTransport {
}
