package io.nekohasekai.sagernet.ktx

import android.util.Log
import io.nekohasekai.sagernet.utils.FobosDiagnostics

/** The app's log, tagged with the simple name of the calling class; each line also goes to the diagnostics journal. */
object Logs {

    fun i(message: String) = log("I", message, null)
    fun w(message: String) = log("W", message, null)
    fun w(t: Throwable) = log("W", "", t)
    fun w(message: String, t: Throwable) = log("W", message, t)
    fun e(message: String) = log("E", message, null)
    fun e(message: String, t: Throwable) = log("E", message, t)

    private fun log(level: String, message: String, t: Throwable?) {
        val tag = callerTag()
        val text = listOfNotNull(message.ifEmpty { null }, t?.stackTraceToString()?.trimEnd()).joinToString("\n")
        Log.println(
            when (level) {
                "I" -> Log.INFO
                "W" -> Log.WARN
                else -> Log.ERROR
            },
            tag,
            text,
        )
        FobosDiagnostics.record(level, tag, text)
    }

    /** The first frame outside Logs, e.g. "VpnService" for io...bg.VpnService$preInit$1. */
    private fun callerTag(): String {
        val self = Logs::class.java.name
        val frame = Throwable().stackTrace.firstOrNull { !it.className.startsWith(self) }
            ?: return "Logs"
        return frame.className.substringAfterLast('.').substringBefore('$')
    }
}
