/*
 * Volatile flags recording whether openTun ran, whether it succeeded, and why.
 */
package io.nekohasekai.sagernet.bg.core

internal class FobosLibboxOpenTunState {

    @Volatile
    var attempted: Boolean = false

    @Volatile
    var succeeded: Boolean = false

    @Volatile
    var reason: String = "not-called"
}
