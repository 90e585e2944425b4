package io.nekohasekai.sagernet.database

/**
 * Traffic totals of one app, summed over VPN sessions. The uid is the key.
 */
data class StatsEntity(
    var uid: Int = 0,
    var tcpConnections: Int = 0,
    var udpConnections: Int = 0,
    var uplink: Long = 0L,
    var downlink: Long = 0L,
) {
    interface Dao {
        fun all(): List<StatsEntity>
        fun create(stats: StatsEntity)
        fun update(stats: List<StatsEntity>)
    }
}
