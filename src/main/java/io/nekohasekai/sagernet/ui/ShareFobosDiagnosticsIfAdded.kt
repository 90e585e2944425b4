/*
 * Shares the diagnostics report only while the fragment is still attached.
 */
package io.nekohasekai.sagernet.ui

import java.io.File

internal fun SettingsPreferenceFragment.shareFobosDiagnosticsIfAdded(
    report: File,
    markRead: Boolean
) {
    if (isAdded) shareFobosDiagnostics(report, markRead)
}
