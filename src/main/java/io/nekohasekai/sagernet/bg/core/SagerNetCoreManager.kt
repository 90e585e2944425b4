/*
 * Implements VpnCoreManager for the SagerNet backend by recording state only. start marks the
 * state RUNNING and reports success without reading the profile, and stop marks it STOPPED.
 */
package io.nekohasekai.sagernet.bg.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SagerNetCoreManager : VpnCoreManager {
    private val mutableState = MutableStateFlow(CoreState.STOPPED)
    override val state: StateFlow<CoreState> = mutableState.asStateFlow()
    private var activeRules: List<RoutingRule> = emptyList()

    override suspend fun start(config: VpnProfile): CoreResult {
        // Always returns started=true; as the reason text says, the actual startup is left to
        // another runner.
        mutableState.value = CoreState.RUNNING
        return CoreResult(
            backend = FobosCoreBackend.SAGER_NET,
            started = true,
            reason = "delegated to existing SagerNet/welletor service runner",
        )
    }

    override suspend fun stop() {
        mutableState.value = CoreState.STOPPED
    }

    override fun updateRules(rules: List<RoutingRule>) {
        // Rules are kept sorted by ascending priority, but stats reports only how many there are.
        activeRules = rules.sortedBy { it.priority }
    }

    override val stats: VpnStats get() = VpnStats(
        backend = FobosCoreBackend.SAGER_NET,
        state = mutableState.value,
        activeRules = activeRules.size,
    )
}
