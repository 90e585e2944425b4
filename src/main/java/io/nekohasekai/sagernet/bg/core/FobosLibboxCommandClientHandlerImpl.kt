/*
 * Receives libbox command client callbacks and copies connection state and status counters into
 * the shared FobosLibboxStatsHolder, ignoring logs, groups, clash modes and connection events.
 * connected and disconnected flip the holder's connected flag, while writeStatus overwrites the
 * traffic fields and stamps the wall-clock time of the update.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator

internal class FobosLibboxCommandClientHandlerImpl : CommandClientHandler {

    override fun connected() {
        FobosLibboxStatsHolder.connected = true
    }

    override fun disconnected(message: String?) {
        FobosLibboxStatsHolder.connected = false
    }

    override fun setDefaultLogLevel(level: Int) {
        // no-op
    }

    override fun clearLogs() {
        // no-op
    }

    override fun writeLogs(messageList: LogIterator?) {
        // no-op
    }

    override fun writeStatus(message: StatusMessage?) {
        // A null status leaves every holder field, including the timestamp, untouched.
        val m = message ?: return
        FobosLibboxStatsHolder.uplinkBytesPerSecond = m.uplink
        FobosLibboxStatsHolder.downlinkBytesPerSecond = m.downlink
        FobosLibboxStatsHolder.uplinkTotalBytes = m.uplinkTotal
        FobosLibboxStatsHolder.downlinkTotalBytes = m.downlinkTotal
        FobosLibboxStatsHolder.connectionsOut = m.connectionsOut
        // The fields are separate volatiles with no lock, so a reader running alongside this
        // method can see counters from two different status messages.
        FobosLibboxStatsHolder.lastUpdateWallMs = System.currentTimeMillis()
    }

    override fun writeGroups(message: OutboundGroupIterator?) {
        // no-op
    }

    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {
        // no-op
    }

    override fun updateClashMode(newMode: String?) {
        // no-op
    }

    override fun writeConnectionEvents(message: ConnectionEvents?) {
        // no-op
    }
}
