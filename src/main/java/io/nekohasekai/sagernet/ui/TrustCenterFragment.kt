package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import io.nekohasekai.sagernet.R

/** The trust center screen of the drawer: a toolbar over [TrustCenterPreferenceFragment]. */
class TrustCenterFragment : ToolbarFragment(R.layout.layout_config_settings) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.menu_trust_center)
        // A child of this screen, so it leaves together with the screen.
        childFragmentManager.beginTransaction()
            .replace(R.id.settings, TrustCenterPreferenceFragment())
            .commitAllowingStateLoss()
        // Back returns to the configuration screen.
        (requireActivity() as? MainActivity)?.onBackPressedCallback?.isEnabled = true
    }
}
