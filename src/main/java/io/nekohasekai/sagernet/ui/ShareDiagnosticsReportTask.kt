/*
 * Shares a ready diagnostics report file through the fragment, but only while it is attached.
 */
package io.nekohasekai.sagernet.ui

import java.io.File

class ShareDiagnosticsReportTask(
    private val fragment: ConfigurationFragment,
    private val report: File
) {
    fun run() {
        if (fragment.isAdded) fragment.shareReadyDiagnosticsReport(report)
    }
}
