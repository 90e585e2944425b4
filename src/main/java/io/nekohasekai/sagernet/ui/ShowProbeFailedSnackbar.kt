/*
 * Shows the probe-failed snackbar, skipped when the fragment is no longer attached.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

internal fun SettingsPreferenceFragment.showProbeFailedSnackbar() {
    if (isAdded) {
        snackbar(this, getString(R.string.fobos_diagnostics_probe_failed)).show()
    }
}
