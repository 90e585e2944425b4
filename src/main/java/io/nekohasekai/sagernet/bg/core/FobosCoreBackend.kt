package io.nekohasekai.sagernet.bg.core

/**
 * The VPN cores; id is the name shown in diagnostics text.
 */
enum class FobosCoreBackend(val id: String) {
    SING_BOX("sing-box"),
    SAGER_NET("sagernet"),
}
