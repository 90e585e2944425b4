/*
 * Wipes the local account state, then reports the outcome in a snackbar on the main thread. It
 * stops a running service, forgets the remote config, clears every group, zeroes the selected
 * proxy and current profile, and resets runtime caches through the service and locally. Steps
 * wrapped in their own runCatching swallow their errors so clearing goes on. Only errors from the
 * other steps reach onFailure, which logs them and records a diagnostic.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.core.FobosRemoteConfig
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.utils.FobosDiagnostics
import io.nekohasekai.sagernet.utils.FobosRuntimeCacheReset

class ClearAccountTask(
    private val service: ISagerNetService?,
    private val fragment: ConfigurationFragment
) {
    suspend fun run() {
        val clearResult = runCatching {
            if (SagerNet.started) {
                // An error while stopping is ignored so the clearing still runs.
                runCatching { SagerNet.stopService() }
            }
            FobosRemoteConfig.forget()
            // Each group is cleared in its own runCatching, so one failing group does not stop the
            // rest.
            SagerDatabase.groupDao.allGroups().forEach { group ->
                runCatching { GroupManager.clearGroup(group.id) }
            }
            io.nekohasekai.sagernet.database.DataStore.selectedProxy = 0L
            io.nekohasekai.sagernet.database.DataStore.currentProfile = 0L
            // With no bound service the safe call skips the remote reset, and errors from the
            // service are dropped.
            runCatching { service?.resetRuntimeCaches() }
            FobosRuntimeCacheReset.reset("clear-account-ui")
        }

        clearResult.onSuccess {
            onMainDispatcher {
                // The fragment may have been detached while the clearing ran, and getString throws
                // on a detached fragment.
                if (fragment.isAdded) {
                    fragment.updateSubscriptionSubtitle()
                    fragment.snackbar(fragment.getString(R.string.fobos_clear_account_done)).show()
                }
            }
        }.onFailure { e ->
            Logs.w("FOBOS clear account failed", e)
            FobosDiagnostics.recordException("W", "FobosClearAccount", e)
            onMainDispatcher {
                if (fragment.isAdded) {
                    fragment.snackbar(fragment.getString(R.string.fobos_clear_account_failed)).show()
                }
            }
        }
    }
}
