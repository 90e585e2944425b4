/*
 * Imports a raw token and reports the outcome on the main thread: success ensures the managed
 * profile, opens the configuration screen and confirms in a dialog; failure shows the error.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.core.FobosRemoteConfig
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.alert
import io.nekohasekai.sagernet.ktx.onMainDispatcher

internal suspend fun MainActivity.importTokenProfile(raw: String) {
    // A null result means success; any other value is the message shown to the user.
    val err = FobosRemoteConfig.importToken(raw)
    if (err == null) {
        // On success, ensure the managed profile exists so the user can connect.
        ProfileManager.fobosEnsureManagedProfile()
    }
    onMainDispatcher {
        if (err == null) {
            displayFragmentWithId(R.id.nav_configuration)
            MaterialAlertDialogBuilder(this@importTokenProfile)
                .setTitle("FOBOS")
                .setMessage("Токен сохранён — профиль создан, можно подключаться.")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        } else {
            this@importTokenProfile.alert(err).show()
        }
    }
}
