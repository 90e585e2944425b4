package io.nekohasekai.sagernet.ui

import android.net.Uri

// foboslink://subscription links import a subscription; anything else is imported as a profile.
internal suspend fun MainActivity.handleIntentUri(uri: Uri) {
    // The scheme is compared case-insensitively, but the host must match exactly; a null scheme
    // falls through to profile import.
    if (uri.scheme?.lowercase() == "foboslink" && uri.host == "subscription") {
        importSubscription(uri)
    } else {
        importProfile(uri)
    }
}
