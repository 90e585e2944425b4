/*
 * Shows a snackbar saying the diagnostics export failed, but only while the fragment is still
 * attached.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

internal fun SettingsPreferenceFragment.showExportFobosDiagnosticsFailed() {
    if (isAdded) {
        snackbar(this, getString(R.string.fobos_diagnostics_export_failed)).show()
    }
}
