/*
 * Immutable snapshot of one backend's traffic rates, byte totals and connection count, where every
 * counter defaults to zero and source defaults to "none".
 */
package io.nekohasekai.sagernet.bg.core

data class FobosCoreStats(
    val backend: FobosCoreBackend,
    val alive: Boolean,
    val uplinkBytesPerSecond: Long = 0L,
    val downlinkBytesPerSecond: Long = 0L,
    val uplinkTotalBytes: Long = 0L,
    val downlinkTotalBytes: Long = 0L,
    val activeConnections: Int = 0,
    val source: String = "none",
) {

    fun describe(): String =
        "backend=${backend.id} alive=$alive upBps=$uplinkBytesPerSecond downBps=$downlinkBytesPerSecond upTotal=$uplinkTotalBytes downTotal=$downlinkTotalBytes conns=$activeConnections source=$source"

    companion object {

        /**
         * Builds a dead snapshot: alive is false and all counters stay zero, so only backend and
         * source carry information.
         */
        fun unavailable(backend: FobosCoreBackend, source: String = "unavailable"): FobosCoreStats {
            return FobosCoreStats(backend = backend, alive = false, source = source)
        }
    }
}
