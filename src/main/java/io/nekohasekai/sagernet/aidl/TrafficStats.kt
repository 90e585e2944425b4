package io.nekohasekai.sagernet.aidl

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Rates (bytes per second) and totals (bytes) of the running profile, sent with trafficUpdated.
 */
@Parcelize
data class TrafficStats(
    val txRate: Long = 0L,
    val rxRate: Long = 0L,
    val txTotal: Long = 0L,
    val rxTotal: Long = 0L,
) : Parcelable
