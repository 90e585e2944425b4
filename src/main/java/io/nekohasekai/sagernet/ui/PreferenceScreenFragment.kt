package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R

/** A drawer screen: a toolbar with [title] over the preference fragment that [preferences] makes. */
abstract class PreferenceScreenFragment(
    @StringRes private val title: Int,
    private val preferences: () -> Fragment,
) : ToolbarFragment(R.layout.layout_config_settings) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(title)
        // A child of this screen, so it leaves together with the screen.
        childFragmentManager.beginTransaction()
            .replace(R.id.settings, preferences())
            .commitAllowingStateLoss()
        // Back returns to the configuration screen.
        (requireActivity() as? MainActivity)?.onBackPressedCallback?.isEnabled = true
    }
}
