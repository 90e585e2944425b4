/*
 * Returned by Welletor.newTun2ray; traffic stats are off and readAppTraffics returns an empty
 * string.
 */
package welletor

class Tun2ray {
    val trafficStatsEnabled = false

    fun readAppTraffics(listener: TrafficListener?): String = ""

    fun close() {}

    fun resetAppTraffics() {}
}
