/*
 * Checks for an app update, then handles the result on the main thread: when nothing is found,
 * only a manual check shows a toast; otherwise the update goes to a download or a confirmation.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.core.FobosUpdate
import io.nekohasekai.sagernet.ktx.onMainDispatcher

// A manual check downloads the update directly; an automatic one asks the user first.
internal suspend fun MainActivity.runUpdateCheckFlow(manual: Boolean) {
    val update = if (manual) FobosUpdate.check() else FobosUpdate.checkOnce()
    onMainDispatcher {
        // Skip all UI if the activity closed while the check ran.
        if (isFinishing || isDestroyed) return@onMainDispatcher
        if (update == null) {
            if (manual) {
                Toast.makeText(this@runUpdateCheckFlow, R.string.fobos_update_none_short, Toast.LENGTH_SHORT).show()
            }
            return@onMainDispatcher
        }
        if (manual) startUpdateDownload(update) else confirmUpdate(update)
    }
}
