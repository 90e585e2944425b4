package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.preference.Preference
import com.takisoft.preferencex.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.utils.FobosDiagnostics
import io.nekohasekai.sagernet.utils.FobosDiagnosticsReportState
import java.io.File

/**
 * Settings: run the unified diagnostics, share the ready report, and the hint on a custom root CA.
 */
class SettingsPreferenceFragment : PreferenceFragmentCompat() {

    private lateinit var readyDiagnostics: Preference

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        DataStore.initGlobal()
        addPreferencesFromResource(R.xml.fobos_settings_preferences)

        readyDiagnostics = findPreference("fobos.settings.readyDiagnostics")!!
        readyDiagnostics.setOnPreferenceClickListener {
            exportFobosDiagnostics()
            true
        }
        findPreference<Preference>("fobos.settings.unifiedDiagnostics")!!.setOnPreferenceClickListener {
            // The context is taken on the main thread; the run itself goes to the default dispatcher.
            val appContext = requireContext().applicationContext
            val source = "settings.unifiedDiagnostics"
            FobosDiagnosticsReportState.markRunning(source)
            snackbar(getString(R.string.fobos_diagnostics_probe_started)).show()
            runOnDefaultDispatcher { runUnifiedDiagnostics(source, appContext) }
            true
        }
        findPreference<Preference>("fobos.settings.customRootCa")!!.setOnPreferenceClickListener {
            showCustomRootCaHint()
            true
        }
        updateReadyDiagnosticsPreference()
    }

    override fun onResume() {
        super.onResume()
        updateReadyDiagnosticsPreference()
    }

    /** The ready-report entry is shown only while a report is ready. */
    fun updateReadyDiagnosticsPreference() {
        if (!::readyDiagnostics.isInitialized) return
        val ready = FobosDiagnosticsReportState.readyReport() != null
        readyDiagnostics.isVisible = ready
        readyDiagnostics.isEnabled = ready
        readyDiagnostics.summary = getString(R.string.fobos_diagnostics_ready_summary)
    }

    private fun exportFobosDiagnostics() {
        snackbar(getString(R.string.fobos_diagnostics_export_started)).show()
        runOnDefaultDispatcher {
            runCatching { FobosDiagnostics.exportReport() }
                .onSuccess { file -> runOnMainDispatcher { shareFobosDiagnosticsIfAdded(file, markRead = true) } }
                .onFailure {
                    Logs.w("Failed to export FOBOS diagnostic report", it)
                    runOnMainDispatcher { showExportFobosDiagnosticsFailed() }
                }
        }
    }

    /** Offers the report to other apps; with [markRead] the ready report is then cleared. */
    fun shareFobosDiagnostics(report: File, markRead: Boolean) {
        runCatching {
            startDiagnosticsReportShare(report)
            if (markRead) FobosDiagnosticsReportState.markRead()
            updateReadyDiagnosticsPreference()
        }.onFailure {
            Logs.w("Failed to share FOBOS diagnostic report", it)
            showExportFobosDiagnosticsFailed()
        }
    }
}
