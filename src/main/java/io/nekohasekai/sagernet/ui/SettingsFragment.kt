package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

/** The settings screen of the drawer: a toolbar over [SettingsPreferenceFragment]. */
class SettingsFragment : PreferenceScreenFragment(R.string.menu_settings, ::SettingsPreferenceFragment)
