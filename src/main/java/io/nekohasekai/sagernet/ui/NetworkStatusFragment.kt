package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

/** The network status screen of the drawer: a toolbar over [NetworkStatusPreferenceFragment]. */
class NetworkStatusFragment : PreferenceScreenFragment(R.string.menu_network_status, ::NetworkStatusPreferenceFragment)
