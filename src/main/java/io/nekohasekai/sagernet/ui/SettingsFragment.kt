package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import io.nekohasekai.sagernet.R

/** The settings screen of the drawer: a toolbar over [SettingsPreferenceFragment]. */
class SettingsFragment : ToolbarFragment(R.layout.layout_config_settings) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.menu_settings)
        // A child of this screen, so it leaves together with the screen.
        childFragmentManager.beginTransaction()
            .replace(R.id.settings, SettingsPreferenceFragment())
            .commitAllowingStateLoss()
        // Back returns to the configuration screen.
        (requireActivity() as? MainActivity)?.onBackPressedCallback?.isEnabled = true
    }
}
