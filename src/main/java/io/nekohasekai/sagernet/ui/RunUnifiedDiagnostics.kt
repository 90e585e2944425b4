/*
 * Runs the unified diagnostics for a source, records the start and the report, marks that source
 * ready, then shows a result snackbar on the main dispatcher.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context

import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.utils.FobosDiagnostics
import io.nekohasekai.sagernet.utils.FobosDiagnosticsReportState
import io.nekohasekai.sagernet.utils.FobosUnifiedDiagnostics

internal suspend fun SettingsPreferenceFragment.runUnifiedDiagnostics(
    source: String,
    appContext: Context?
) {
    runCatching {
        FobosDiagnostics.record(
            "I",
            "FobosUnifiedDiagnostics",
            "Unified diagnostics started source=$source mode=full includes=quick,deep,full,libbox,battery,tls,dns,routing"
        )
        // A null appContext throws here, and runCatching sends that to the failure path below.
        val report = FobosUnifiedDiagnostics.run(appContext!!, source)
        FobosDiagnostics.recordBlock("I", "FobosUnifiedDiagnostics", report)
        FobosDiagnosticsReportState.markReady(source)
        // Snackbar helpers touch views, so they are posted to the main dispatcher.
        runOnMainDispatcher {
            showProbeFinishedSnackbar()
        }
    }.onFailure { error ->
        Logs.w("FOBOS unified diagnostics failed", error)
        FobosDiagnostics.recordException(
            "W",
            "FobosUnifiedDiagnostics",
            error
        )
        // On failure the running state is cleared rather than the source being marked ready.
        FobosDiagnosticsReportState.clearRunning()
        runOnMainDispatcher {
            showProbeFailedSnackbar()
        }
    }
}
