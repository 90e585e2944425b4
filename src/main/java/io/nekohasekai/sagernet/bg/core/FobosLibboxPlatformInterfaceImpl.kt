/*
 * Supplies libbox with Android platform hooks, and only openTun does real work: it duplicates the
 * VPN service's TUN descriptor and returns the copy's number. The outcome and failure text of that
 * call go into the optional FobosLibboxOpenTunState for callers to inspect afterwards. The other
 * hooks return false or null, do nothing, or throw.
 */
package io.nekohasekai.sagernet.bg.core

import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.FileDescriptor
import java.lang.reflect.InvocationTargetException

internal class FobosLibboxPlatformInterfaceImpl(
    private val tunFdProvider: () -> FileDescriptor?,
    private val openTunState: FobosLibboxOpenTunState?,
    private val runtimeControlPlaneEnabled: Boolean,
    private val onTunFdOpened: ((ParcelFileDescriptor) -> Unit)? = null,
) : PlatformInterface {

    override fun autoDetectInterfaceControl(fd: Int) {
        // no-op
    }

    override fun openTun(options: TunOptions): Int {
        // This is set before any check, so a disabled or failing call still shows as attempted.
        openTunState?.attempted = true
        // With the control plane off, the call fails at once and the provider is never asked for a
        // descriptor.
        if (!runtimeControlPlaneEnabled) {
            openTunState?.reason = "runtime-control-plane-disabled"
            throw IllegalStateException("runtime-control-plane-disabled")
        }
        try {
            val fd = tunFdProvider() ?: throw IllegalStateException("android-vpnservice-tun-fd-unavailable")
            // Duplicating gives libbox a descriptor of its own, separate from the one the provider
            // keeps, and a failure to duplicate is handled by the catch below.
            val duplicated = ParcelFileDescriptor.dup(fd)
            // read the descriptor number before ownership is handed off or detached
            val duplicatedFd = duplicated.fd
            // Invoking a non-null callback yields Unit, so detachFd runs only when no callback is
            // given, and it releases the number from the wrapper so it stays open for libbox.
            onTunFdOpened?.invoke(duplicated) ?: duplicated.detachFd()
            openTunState?.succeeded = true
            openTunState?.reason = "android-vpnservice-tun-fd-duplicated-owned"
            return duplicatedFd
        } catch (throwable: Throwable) {
            // The stored reason is the innermost exception's message, or its class name when that
            // message is null or blank, and that innermost exception is what gets rethrown.
            val cause = rootCause(throwable)
            openTunState?.reason = cause.message?.takeIf { it.isNotBlank() } ?: cause.javaClass.simpleName
            throw cause
        }
    }

    override fun useProcFS(): Boolean = true

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): ConnectionOwner {
        throw IllegalStateException("findConnectionOwner-not-implemented")
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    override fun systemCertificates(): StringIterator? = null

    override fun underNetworkExtension(): Boolean = false

    override fun clearDNSCache() {
        // no-op
    }

    override fun sendNotification(notification: Notification?) {
        // no-op
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        // no-op
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        // no-op
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        throw IllegalStateException("getInterfaces-not-implemented-auto-detect-interface-false")
    }

    override fun localDNSTransport(): LocalDNSTransport? = null

    /**
     * Walks down the chain: an InvocationTargetException yields its target and any other throwable
     * yields its cause, until no cause is left or a throwable names itself as its cause.
     */
    private fun rootCause(throwable: Throwable): Throwable {
        var current = throwable
        while (true) {
            if (current is InvocationTargetException && current.targetException != null) {
                current = current.targetException
                continue
            }
            val causeTarget = current.cause
            if (causeTarget == null || causeTarget === current) return current
            current = causeTarget
        }
    }
}
