/*
 * Calls FobosServers.refresh inside runCatching, so exceptions never reach the caller.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.core.FobosServers

internal suspend fun refreshFobosServersQuietly() {
        // Failures are ignored here.
        runCatching { FobosServers.refresh() }
}
