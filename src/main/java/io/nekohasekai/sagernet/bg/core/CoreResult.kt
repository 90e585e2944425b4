/*
 * Outcome of one core start attempt, with startup health, timing and exit code defaulting to empty
 * values.
 */
package io.nekohasekai.sagernet.bg.core

data class CoreResult(
    val backend: FobosCoreBackend,
    val started: Boolean,
    val fallback: Boolean = false,
    val reason: String,
    val startupHealthStatus: String = "none",
    val startupElapsedMs: Long = 0L,
    val exitCode: Int? = null,
)
