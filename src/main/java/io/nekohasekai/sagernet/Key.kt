package io.nekohasekai.sagernet

object Key {
    /** The one service mode: the VPN service (DataStore.serviceMode). */
    const val MODE_VPN = "vpn"

    // DataStore.tunImplementation values.
    const val TUN_IMPLEMENTATION_GVISOR = 0
    const val TUN_IMPLEMENTATION_SYSTEM = 1
}

/** Broadcast actions that SagerNet sends to the running service's runner. */
object Action {
    const val SERVICE = "io.nekohasekai.sagernet.SERVICE"
    const val CLOSE = "io.nekohasekai.sagernet.CLOSE"
    const val RELOAD = "io.nekohasekai.sagernet.RELOAD"
}
