/*
 * Records whether a backend started, how long it took, and why.
 */
package io.nekohasekai.sagernet.bg.core

data class FobosCoreStartResult(
    val backend: FobosCoreBackend,
    val started: Boolean,
    val elapsedMs: Long,
    val reason: String,
)
