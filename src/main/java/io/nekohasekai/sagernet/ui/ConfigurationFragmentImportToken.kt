package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.bg.core.FobosRemoteConfig
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.onMainDispatcher

/**
 * importToken returns null once the token is saved, else the reason it was refused. A saved token
 * ensures the managed profile exists first; a refused one skips that step.
 */
internal suspend fun ConfigurationFragment.importTokenFromText(text: String) {
    val error = FobosRemoteConfig.importToken(text)
    if (error == null) {
        // Token saved: make sure the managed profile exists before reporting.
        ProfileManager.fobosEnsureManagedProfile()
    }
    onMainDispatcher {
        // Only a null result counts as saved; any error text reports invalid.
        val message = if (error != null) {
            appText(ConfigText.fobosTokenInvalid, ConfigText.fobosTokenInvalidRu)
        } else {
            appText(ConfigText.fobosTokenSaved, ConfigText.fobosTokenSavedRu)
        }
        MaterialAlertDialogBuilder(requireContext()).setTitle(appText(ConfigText.importManagedOnly, ConfigText.importManagedOnlyRu))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
