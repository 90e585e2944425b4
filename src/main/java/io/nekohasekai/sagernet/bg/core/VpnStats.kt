/*
 * Immutable snapshot of a core backend's status; fields other than backend, state and activeRules
 * default to null, zero, false or "none".
 */
package io.nekohasekai.sagernet.bg.core

data class VpnStats(
    val backend: FobosCoreBackend,
    val state: CoreState,
    val activeRules: Int,
    val fallbackReason: String? = null,
    val startupHealthStatus: String = "none",
    val startupElapsedMs: Long = 0,
    val lastExitCode: Int? = null,
    val processAlive: Boolean = false,
    val runtimeConfigPath: String = "none",
    val runtimeLogPath: String = "none",
)
