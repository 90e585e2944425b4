/*
 * Resets runtime caches from the toolbar, first through the optional service and then locally,
 * inside one runCatching, and reports the outcome by snackbar on the main dispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.utils.FobosDiagnostics
import io.nekohasekai.sagernet.utils.FobosRuntimeCacheReset

suspend fun ConfigurationFragment.resetRuntimeCachesFromToolbar(
    bgService: ISagerNetService?,
) {
    // Reset the service-side caches first, then the local ones.
    val resetResult = runCatching {
        // A null service skips only this step; if it throws, the local reset is skipped and the
        // failure path runs.
        bgService?.resetRuntimeCaches()
        FobosRuntimeCacheReset.reset("toolbar-ui")
    }
    resetResult.onSuccess {
        onMainDispatcher {
            resetRuntimeCachesSuccessSnackbar()
        }
    }
    resetResult.exceptionOrNull()?.let { throwable ->
        Logs.w("Failed to reset FOBOS runtime cache from toolbar", throwable)
        FobosDiagnostics.recordException("W", "FobosRuntimeCacheReset", throwable)
        onMainDispatcher {
            resetRuntimeCachesFailedSnackbar()
        }
    }
}
