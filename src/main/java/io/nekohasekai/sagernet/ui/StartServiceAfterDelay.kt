/*
 * Suspends for 300 milliseconds without blocking the thread, then starts the SagerNet service.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.SagerNet

import kotlinx.coroutines.delay

internal suspend fun startServiceAfterDelay() {
    delay(300L)
    SagerNet.startService()
}
