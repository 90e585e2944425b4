/*
 * Contract for a core backend: which backend, whether usable, and diagnostic text.
 */
package io.nekohasekai.sagernet.bg.core

interface FobosCoreAdapter {
    val backend: FobosCoreBackend
    val available: Boolean

    fun diagnosticSummary(): String
}
