/*
 * Starts the SagerNet service immediately, with no suspension or delay.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet

internal fun startSagerNetService() {
    SagerNet.startService()
}
