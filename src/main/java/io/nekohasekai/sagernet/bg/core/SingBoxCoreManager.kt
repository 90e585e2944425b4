/*
 * Implements VpnCoreManager for the sing-box backend as a gated preflight that launches nothing.
 * start checks the per-profile DataStore gate, then the located runtime, then the profile's proxy,
 * and every outcome sets a reason and a health status. Those fields are kept so that the stats
 * getter can report them later. stop ends any tracked process and then sets STOPPED.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.FobosDiagnostics
import java.io.FileDescriptor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SingBoxCoreManager : VpnCoreManager {
    private val mutableState = MutableStateFlow(CoreState.STOPPED)
    override val state: StateFlow<CoreState> = mutableState.asStateFlow()
    private var activeRules: List<RoutingRule> = emptyList()
    /**
     * Null means no process is tracked, which stats reports as processAlive=false.
     */
    private var runtimeProcess: Process? = null
    /**
     * The health status and reason keep their last values after stop, so stats still explains why
     * the previous start failed.
     */
    private var startupHealthStatus: String = "none"
    private var startupElapsedMs: Long = 0L
    private var lastExitCode: Int? = null
    private var runtimeConfigPath: String = "none"
    private var runtimeLogPath: String = "none"
    private var lastReason: String? = null

    /**
     * This never returns started=true. Every path ends in FAILED, with a reason and a health
     * status that stats later reports.
     */
    override suspend fun start(config: VpnProfile): CoreResult {
        // STARTING shows on the state flow only until one of the checks below replaces it with
        // FAILED.
        mutableState.value = CoreState.STARTING
        // The runtime is located before the gate check, but its result is used only when the gate
        // passes.
        val probe = FobosSingBoxRuntime.locate()
        // The gate-arming result for this profile is recorded to diagnostics before the gate is
        // consulted.
        FobosDiagnostics.record("I", "FobosCutoverArm", DataStore.fobosArmSingBoxRuntimeGateForProfile(config.id))
        // First check: a profile the DataStore gate does not allow stops here with health
        // gate-blocked, before runtime availability is looked at.
        if (!DataStore.fobosSingBoxRuntimeAllowedForProfile(config.id)) {
            mutableState.value = CoreState.FAILED
            lastReason = "useSingBoxRuntime hidden flag is disabled or singBoxRuntimeProfileId test gate is not matched"
            startupHealthStatus = "gate-blocked"
            return CoreResult(
                backend = FobosCoreBackend.SING_BOX,
                started = false,
                reason = lastReason.orEmpty(),
                startupHealthStatus = startupHealthStatus,
            )
        }
        if (!probe.available) {
            mutableState.value = CoreState.FAILED
            // probe.reason is appended so the locator's cause appears in the fallback reason that
            // stats reports.
            lastReason = "sing-box runtime is not packaged or launch is disabled: ${probe.reason}"
            startupHealthStatus = "runtime-unavailable"
            return CoreResult(
                backend = FobosCoreBackend.SING_BOX,
                started = false,
                reason = lastReason.orEmpty(),
                startupHealthStatus = startupHealthStatus,
            )
        }

        val proxy = config.proxy
        // A profile built with only an id, e.g. VpnProfile(7), has no proxy and ends here with
        // missing-profile.
        if (proxy == null) {
            mutableState.value = CoreState.FAILED
            lastReason = "sing-box launch requires a concrete ProxyEntity for config generation"
            startupHealthStatus = "missing-profile"
            return CoreResult(
                backend = FobosCoreBackend.SING_BOX,
                started = false,
                reason = lastReason.orEmpty(),
                startupHealthStatus = startupHealthStatus,
            )
        }

        // Even with every precondition met, the state is FAILED. Exit code, timing and paths left
        // from earlier runs are cleared, so stats shows none or 0 for them.
        mutableState.value = CoreState.FAILED
        lastExitCode = null
        startupElapsedMs = 0
        runtimeConfigPath = "none"
        runtimeLogPath = "none"
        startupHealthStatus = "vpnservice-owner-switch-deferred"
        // The reason embeds the handoff stage that FobosSingBoxRuntime reports at the moment of
        // the call.
        lastReason = (
            "sing-box live traffic is delegated to Android VpnService owner-switch; " +
                "pre-vpn Core Manager must not start standalone standalone-sing-box-process; " +
                "requiredOwner=android-vpnservice-sing-box-libbox; " +
                "ownerSwitch=not-applicable-single-core; " +
                "preTun2rayLiveStartEnabled=not-applicable-single-core; " +
                "handoffNextStage=${FobosSingBoxRuntime.currentHandoffNextStage()}; " +
                "fallback to SagerNet startup path until nonblocking owner-switch is implemented"
        )
        return CoreResult(
            backend = FobosCoreBackend.SING_BOX,
            started = false,
            reason = lastReason.orEmpty(),
            startupHealthStatus = startupHealthStatus,
        )
    }

    // Tun provider stub: this manager never opens a live tun device.
    private fun openTunBlocked(): FileDescriptor {
        throw IllegalStateException("openTun-blocked-core-manager-factory-preflight-no-live-traffic")
    }

    override suspend fun stop() {
        // Any tracked process is terminated before the state changes, so observers see STOPPED
        // only after it has exited or been force-killed.
        runtimeProcess?.let { stopRuntimeProcess(it) }
        runtimeProcess = null
        mutableState.value = CoreState.STOPPED
    }

    override fun updateRules(rules: List<RoutingRule>) {
        // sortedBy is stable and ascending: priorities [5, 0, 0] become [0, 0, 5], with the two
        // zero rules in their original order. The list replaces the previous one rather than
        // merging with it.
        activeRules = rules.sortedBy { it.priority }
    }

    override val stats: VpnStats get() {
        val process = runtimeProcess
        return VpnStats(
            backend = FobosCoreBackend.SING_BOX,
            state = mutableState.value,
            activeRules = activeRules.size,
            fallbackReason = lastReason,
            startupHealthStatus = startupHealthStatus,
            startupElapsedMs = startupElapsedMs,
            lastExitCode = lastExitCode,
            processAlive = process?.isAlive == true,
            runtimeConfigPath = runtimeConfigPath,
            runtimeLogPath = runtimeLogPath,
        )
    }

    /**
     * exitValue throws while the process is still running, and that case maps to null.
     */
    private fun exitValueOrNull(process: Process): Int? = runCatching { process.exitValue() }.getOrNull()

    private fun stopRuntimeProcess(process: Process) {
        // A normal destroy is tried first; a forced kill follows if the process has not exited
        // within 1.5 seconds.
        if (process.isAlive) {
            process.destroy()
            if (!process.waitFor(1500, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
            }
        }
        // The field is cleared only if it still refers to this process, so a different tracked
        // process is left in place.
        if (runtimeProcess == process) {
            runtimeProcess = null
        }
    }
}
