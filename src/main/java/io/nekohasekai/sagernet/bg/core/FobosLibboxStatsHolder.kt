/*
 * Process-wide store of the latest libbox status, written field by field by the command client
 * handler, and reset returns every field to its start value.
 */
package io.nekohasekai.sagernet.bg.core

object FobosLibboxStatsHolder {

    @Volatile var connected: Boolean = false

    @Volatile var uplinkBytesPerSecond: Long = 0L

    @Volatile var downlinkBytesPerSecond: Long = 0L

    @Volatile var uplinkTotalBytes: Long = 0L

    @Volatile var downlinkTotalBytes: Long = 0L

    @Volatile var connectionsOut: Int = 0

    @Volatile var lastUpdateWallMs: Long = 0L

    fun reset() {
        connected = false
        uplinkBytesPerSecond = 0L
        downlinkBytesPerSecond = 0L
        uplinkTotalBytes = 0L
        downlinkTotalBytes = 0L
        connectionsOut = 0
        lastUpdateWallMs = 0L
    }

    /**
     * This needs traffic in both directions, so an upload-only total keeps it false.
     */
    val trafficProven: Boolean
        get() = uplinkTotalBytes > 0L && downlinkTotalBytes > 0L
}
