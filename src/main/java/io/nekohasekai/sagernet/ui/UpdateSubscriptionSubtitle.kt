/*
 * Sets the toolbar subtitle from the subscription status, leaving it untouched when detached or
 * when the status is null.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.core.FobosRemoteConfig

fun ConfigurationFragment.updateSubscriptionSubtitle(
    status: FobosRemoteConfig.SubStatus? = FobosRemoteConfig.subscriptionStatus(),
) {
    if (!isAdded || status == null) return
    val subtitle = when {
        !status.hasToken -> null
        // A valid status with zero days left falls through and shows as expired.
        status.valid && status.daysLeft > 0L -> getString(R.string.fobos_sub_left, status.daysLeft.toInt())
        else -> getString(R.string.fobos_sub_expired)
    }
    toolbar.subtitle = subtitle
}
