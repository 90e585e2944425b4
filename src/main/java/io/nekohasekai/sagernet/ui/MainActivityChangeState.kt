package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager

// Notifies listeners that the current profile has changed.
internal suspend fun MainActivity.onStateSettled() {
    // Re-posts whatever DataStore holds as current, so callers need not pass a profile.
    ProfileManager.postUpdate(DataStore.currentProfile)
}
