/*
 * Starts a VPN profile on either the sing-box or the SagerNet core manager, falls back to SagerNet
 * when sing-box fails to start, and remembers which manager is active. State changes are published
 * through a StateFlow, while startup details are cached in private fields and merged with the
 * active core's own stats on every read of stats. Each start and stop writes those merged stats to
 * FobosCoreRuntimeStore.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.FobosCoreRuntimeStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FobosCoreManager(
    private val singBox: VpnCoreManager = SingBoxCoreManager(),
    private val sagerNet: VpnCoreManager = SagerNetCoreManager(),
) : VpnCoreManager {
    private val mutableState = MutableStateFlow(CoreState.STOPPED)
    private var active: VpnCoreManager? = null
    private var activeRules = emptyList<RoutingRule>()

    override val state: StateFlow<CoreState> = mutableState.asStateFlow()
    /**
     * Built fresh on each read: non-"none" cached paths win, and the active core's stats fill in
     * the backend, fallback reason, liveness and paths; with no active core the backend comes from
     * the registry selection, which is sing-box.
     */
    override val stats: VpnStats
        get() {
            val currentStats = active?.stats
            return VpnStats(
                backend = currentStats?.backend ?: FobosCoreAdapterRegistry.selection().actual,
                state = mutableState.value,
                activeRules = activeRules.size,
                fallbackReason = fallbackReason ?: currentStats?.fallbackReason,
                startupHealthStatus = startupHealthStatus,
                startupElapsedMs = startupElapsedMs,
                lastExitCode = lastExitCode,
                processAlive = currentStats?.processAlive ?: processAlive,
                runtimeConfigPath = if (runtimeConfigPath != "none") runtimeConfigPath else currentStats?.runtimeConfigPath ?: "none",
                runtimeLogPath = if (runtimeLogPath != "none") runtimeLogPath else currentStats?.runtimeLogPath ?: "none",
            )
        }

    private var fallbackReason: String? = null
    private var startupHealthStatus: String = "none"
    private var startupElapsedMs: Long = 0L
    private var lastExitCode: Int? = null
    private var processAlive: Boolean = false
    private var runtimeConfigPath: String = "none"
    private var runtimeLogPath: String = "none"

    override suspend fun start(config: VpnProfile): CoreResult {
        mutableState.value = CoreState.STARTING
        // A profile goes to sing-box if it hints that backend or DataStore allows the runtime for
        // its id; otherwise SagerNet runs with no fallback.
        val useSingBox = config.backendHint == FobosCoreBackend.SING_BOX ||
            DataStore.fobosSingBoxRuntimeAllowedForProfile(config.id)
        if (!useSingBox) {
            val sagerNetResult = sagerNet.start(config)
            active = sagerNet
            mutableState.value = if (sagerNetResult.started) CoreState.RUNNING else CoreState.FAILED
            fallbackReason = null
            rememberStartup(sagerNetResult, sagerNet.stats)
            FobosCoreRuntimeStore.persist(stats)
            return sagerNetResult
        }

        val first = singBox.start(config)
        // Captured before the success check, so a failed attempt's health status, timing and exit
        // code survive into the fallback's stats.
        rememberStartup(first, singBox.stats)
        if (first.started) {
            active = singBox
            mutableState.value = CoreState.RUNNING
            fallbackReason = null
            FobosCoreRuntimeStore.persist(stats)
            return first
        }

        // sing-box did not start: run SagerNet but report the sing-box startup details
        val fallback = sagerNet.start(config)
        active = sagerNet
        // FALLBACK marks SagerNet running after a sing-box failure; for example, a sing-box reason
        // of timeout yields "sing-box failed: timeout; fallback to SagerNet".
        mutableState.value = if (fallback.started) CoreState.FALLBACK else CoreState.FAILED
        fallbackReason = "sing-box failed: ${first.reason}; fallback to SagerNet"
        FobosCoreRuntimeStore.persist(stats)
        // The result keeps SagerNet's backend and started flag but carries sing-box's health,
        // timing and exit code.
        return fallback.copy(
            fallback = true,
            reason = fallbackReason.orEmpty(),
            startupHealthStatus = first.startupHealthStatus,
            startupElapsedMs = first.startupElapsedMs,
            exitCode = first.exitCode,
        )
    }

    override suspend fun stop() {
        active?.stop()
        active = null
        mutableState.value = CoreState.STOPPED
        processAlive = false
        // Persisted after active is cleared, so the stored backend comes from the registry
        // selection while the cached startup fields remain.
        FobosCoreRuntimeStore.markInactive(stats)
    }

    override fun updateRules(rules: List<RoutingRule>) {
        // Ascending priority with a stable sort, so equal priorities keep caller order; the list
        // is kept even with no active core, and its size appears in stats.
        activeRules = rules.sortedBy { it.priority }
        active?.updateRules(activeRules)
    }

    private fun rememberStartup(result: CoreResult, stats: VpnStats) {
        startupHealthStatus = result.startupHealthStatus
        startupElapsedMs = result.startupElapsedMs
        lastExitCode = result.exitCode
        processAlive = stats.processAlive
        runtimeConfigPath = stats.runtimeConfigPath
        runtimeLogPath = stats.runtimeLogPath
    }
}
