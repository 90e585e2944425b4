/*
 * Shows an alert with the custom root CA hint and a single OK button, with the app's package name
 * formatted into the message.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.R

internal fun SettingsPreferenceFragment.showCustomRootCaHint() {
    val context = requireContext()
    MaterialAlertDialogBuilder(context)
        .setMessage(getString(R.string.custom_root_ca_hint, context.packageName))
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
