package io.nekohasekai.sagernet.ui

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R
import java.io.File

/** Opens the share chooser for a diagnostics report, served through the app's FileProvider. */
internal fun Fragment.startDiagnosticsReportShare(report: File) {
    // The authority must match a FileProvider registered by the app. getUriForFile throws
    // for a file outside that provider's paths.
    val uri = FileProvider.getUriForFile(requireContext(), "com.fobos.link.cache", report)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fobos_diagnostics_export))
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this grant the receiving app cannot open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(Intent.createChooser(intent, getString(R.string.fobos_diagnostics_export)))
}
