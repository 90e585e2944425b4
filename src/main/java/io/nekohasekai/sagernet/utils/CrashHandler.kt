package io.nekohasekai.sagernet.utils

import android.os.Build
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The uncaught-exception handler: it writes the crash to noBackupFilesDir/crash/last_crash.log,
 * which the diagnostics report includes, then hands the crash on to the handler it replaced.
 */
object CrashHandler : Thread.UncaughtExceptionHandler {

    private var next: Thread.UncaughtExceptionHandler? = null

    fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current === this) return
        next = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        runCatching {
            val file = File(File(app.noBackupFilesDir, "crash"), "last_crash.log")
            file.parentFile?.mkdirs()
            file.writeText(buildReportHeader() + "thread=${thread.name}\n" + formatThrowable(throwable) + "\n")
        }
        next?.uncaughtException(thread, throwable)
    }

    /** The stack trace with its causes, one frame a line. */
    fun formatThrowable(throwable: Throwable): String = throwable.stackTraceToString().trimEnd()

    /** App, version, system and time; ends with a newline. */
    fun buildReportHeader(): String = buildString {
        appendLine("FOBOS Link report")
        appendLine(
            "time=" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
        )
        val info = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()
        appendLine("app=${app.packageName} version=${info?.versionName} (${info?.longVersionCode})")
        appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine()
    }
}
