/*
 * Shows the runtime-cache-reset failure snackbar, skipping it once the fragment is detached.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

fun ConfigurationFragment.resetRuntimeCachesFailedSnackbar() {
    if (!isAdded) return
    snackbar(getString(R.string.fobos_runtime_cache_reset_failed)).show()
}
