/*
 * Common contract for core backends: state, stats, start, stop and rule replacement.
 */
package io.nekohasekai.sagernet.bg.core

import kotlinx.coroutines.flow.StateFlow

interface VpnCoreManager {
    val state: StateFlow<CoreState>
    val stats: VpnStats
    suspend fun start(config: VpnProfile): CoreResult
    suspend fun stop()
    fun updateRules(rules: List<RoutingRule>)
}
