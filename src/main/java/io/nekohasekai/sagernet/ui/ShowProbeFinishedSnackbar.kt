/*
 * When still attached, refreshes the ready-diagnostics preference first, then announces the
 * finished probe by snackbar.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

internal fun SettingsPreferenceFragment.showProbeFinishedSnackbar() {
    if (isAdded) {
        updateReadyDiagnosticsPreference()
        snackbar(this, getString(R.string.fobos_diagnostics_probe_finished)).show()
    }
}
