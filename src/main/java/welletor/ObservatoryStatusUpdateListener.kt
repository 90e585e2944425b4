/*
 * Callback that receives observatory status as one encoded byte array.
 */
package welletor

interface ObservatoryStatusUpdateListener {
    fun onUpdateObservatoryStatus(statusPb: ByteArray)
}
