/*
 * Hosts WhitelistPreferenceFragment in the settings container, sets the toolbar title and enables
 * MainActivity's back callback.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import io.nekohasekai.sagernet.R

class WhitelistFragment : ToolbarFragment(R.layout.layout_config_settings) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.fobos_whitelist)
        // commitAllowingStateLoss lets the replace go through even after state was saved.
        parentFragmentManager.beginTransaction()
            .replace(R.id.settings, WhitelistPreferenceFragment())
            .commitAllowingStateLoss()
        (requireActivity() as? MainActivity)?.onBackPressedCallback?.isEnabled = true
    }
}
