/*
 * Defines the lifecycle that an owned VPN core exposes: start with a tun descriptor and config,
 * stop, reload, liveness and traffic stats.
 */
package io.nekohasekai.sagernet.bg.core

import java.io.FileDescriptor

/**
 * Common lifecycle surface for owned VPN cores.
 */
interface FobosUnifiedVpnCore {
    val backend: FobosCoreBackend

    fun start(tunFd: FileDescriptor, configJson: String): FobosCoreStartResult

    fun stop()

    fun reload(configJson: String): Boolean

    fun alive(): Boolean

    fun stats(): FobosCoreStats
}
