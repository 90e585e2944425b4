/*
 * Shows the runtime-cache-reset confirmation snackbar, skipped when the fragment is not attached.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

internal fun ConfigurationFragment.resetRuntimeCachesSuccessSnackbar() {
    if (isAdded) snackbar(this, getString(R.string.fobos_runtime_cache_reset_done)).show()
}
