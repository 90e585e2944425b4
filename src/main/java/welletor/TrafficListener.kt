/*
 * Callback that receives one AppStats record for each updateStats call.
 */
package welletor

interface TrafficListener {
    fun updateStats(stats: AppStats)
}
