/*
 * Calls ProfileManager.fobosEnsureManagedProfile inside runCatching, discarding any thrown
 * exception.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager

internal suspend fun resumeEnsureManagedProfile() {
    // Failures are ignored here.
    runCatching { ProfileManager.fobosEnsureManagedProfile() }
}
