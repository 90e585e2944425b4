package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.bg.core.FobosRemoteConfig
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.onMainDispatcher

/**
 * A null token ensures the managed profile exists first, while a blank token skips that step.
 */
private suspend fun ConfigurationFragment.importFromText(text: String) {
    val token = FobosRemoteConfig.importToken(text)
    if (token == null) {
        // No token in the text: make sure the managed profile exists before reporting.
        ProfileManager.fobosEnsureManagedProfile()
    }
    onMainDispatcher {
        // Both a null and a blank token report invalid, so only non-blank tokens count as saved.
        val message = if (token.isNullOrBlank()) {
            appText(ConfigText.fobosTokenInvalid, ConfigText.fobosTokenInvalidRu)
        } else {
            appText(ConfigText.fobosTokenSaved, ConfigText.fobosTokenSavedRu)
        }
        MaterialAlertDialogBuilder(requireContext()).setTitle(appText(ConfigText.importManagedOnly, ConfigText.importManagedOnlyRu))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
