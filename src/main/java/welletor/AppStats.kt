/*
 * Mutable per-uid traffic record holding connection counts and byte counters, all starting at
 * zero.
 */
package welletor

class AppStats {
    var uid = 0
    var tcpConn = 0
    var tcpConnTotal = 0
    var udpConn = 0
    var udpConnTotal = 0
    var deactivateAt = 0
    var uplink = 0L
    var downlink = 0L
    var uplinkTotal = 0L
    var downlinkTotal = 0L
    var nanoSeconds = 0L
}
