package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

/** FOBOS — снэкбар при неудаче экспорта диагностики; показывается, только пока фрагмент добавлен. */
internal fun exportDiagnosticsFailedSnackbar(fragment: ConfigurationFragment) {
    // Only while added: getString on a detached fragment throws, so the snackbar is skipped.
    if (fragment.isAdded) {
        fragment.snackbar(fragment.getString(R.string.fobos_diagnostics_export_failed)).show()
    }
}
