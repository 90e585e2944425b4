/*
 * Holds one process-wide FobosCoreManager and exposes it through the VpnCoreManager interface,
 * along with its stats and a blocking stop. diagnosticSummary reads those stats together with the
 * sing-box adapter's availability, the runtime store's description and two DataStore settings. It
 * flattens them into one space-separated key=value line.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.FobosCoreRuntimeStore
import kotlinx.coroutines.runBlocking

object FobosVpnCoreManagers {
    /**
     * Created once, when the object is first used; every call here goes to this same instance, so
     * any state it keeps is shared by all callers.
     */
    private val globalManager = FobosCoreManager()

    fun manager(): VpnCoreManager = globalManager

    fun stats(): VpnStats = globalManager.stats

    fun stopBlocking() {
        // runBlocking parks the calling thread until the suspending stop returns, which lets code
        // outside a coroutine stop the core.
        runBlocking { globalManager.stop() }
    }

    fun diagnosticSummary(): String {
        val stats = stats()
        val singBoxAvailable = FobosSingBoxCoreAdapter.available
        val runtimeStoreDescription = FobosCoreRuntimeStore.describeEffectiveRuntime()
        // A null exit code or a null fallback reason is printed as none, so these two keys never
        // print null.
        val lastExitCode = stats.lastExitCode ?: "none"
        val fallbackReason = stats.fallbackReason ?: "none"
        return buildString {
            append("vpnCoreManager interface=VpnCoreManager strategy=sing-box-primary-with-sagernet-fallback ")
            // State names are lowercased, e.g. RUNNING prints as state=running.
            append("state=").append(stats.state.name.lowercase())
            append(" activeCore=").append(stats.backend.id)
            append(" rules=").append(stats.activeRules)
            append(" singBoxRuntimeAvailable=").append(singBoxAvailable)
            // The launch flag is fixed text and the window is FobosSingBoxRuntime's constant; neither
            // is read from state or settings.
            append(" singBoxRuntimeLaunch=true")
            append(" useSingBoxRuntime=").append(DataStore.fobosUseSingBoxRuntimeEnabled)
            append(" testProfileId=").append(DataStore.fobosSingBoxRuntimeProfileId)
            append(" startupHealthWindowMs=").append(FobosSingBoxRuntime.STARTUP_HEALTH_WINDOW_MS)
            append(" singBoxStartupHealth=").append(stats.startupHealthStatus)
            append(" singBoxStartupElapsedMs=").append(stats.startupElapsedMs)
            append(" singBoxLastExitCode=").append(lastExitCode)
            append(" singBoxProcessAlive=").append(stats.processAlive)
            append(" singBoxRuntimeConfig=").append(stats.runtimeConfigPath)
            append(" singBoxRuntimeLog=").append(stats.runtimeLogPath)
            append(" fallbackReason=").append(fallbackReason)
            append(" coreRuntimeStore=").append(runtimeStoreDescription)
        }
    }
}
