/*
 * Reports the SagerNet backend as always available, with a fixed one-line diagnostic describing
 * its role and transport.
 */
package io.nekohasekai.sagernet.bg.core

object FobosSagerNetCoreAdapter : FobosCoreAdapter {
    override val backend: FobosCoreBackend = FobosCoreBackend.SAGER_NET
    override val available: Boolean = true

    override fun diagnosticSummary(): String =
        "backend=${backend.id} available=true role=stable-current transport=welletor/v2ray+native-naive"
}
