package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R

/** The trust center screen of the drawer: a toolbar over [TrustCenterPreferenceFragment]. */
class TrustCenterFragment : PreferenceScreenFragment(R.string.menu_trust_center, ::TrustCenterPreferenceFragment)
