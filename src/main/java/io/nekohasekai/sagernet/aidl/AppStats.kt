package io.nekohasekai.sagernet.aidl

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Per-app traffic counters sent to the bound screens (statsUpdated).
 */
@Parcelize
data class AppStats(
    val uid: Int,
    val tcpConnections: Int,
    val udpConnections: Int,
    val uplink: Long,
    val downlink: Long,
) : Parcelable
