/*
 * Keeps the state of a diagnostic report in two small properties files under the app's no-backup
 * directory. A running file is written when a report starts, and a ready file is written when it
 * finishes; the ready write also deletes the running file. Every read and write holds one lock,
 * and any failure becomes false or null instead of throwing. Listeners are called after the lock
 * is released, and only when a file was actually written or deleted. Clearing, marking read and
 * marking exported each remove both files.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties
import java.util.concurrent.CopyOnWriteArraySet

object FobosDiagnosticsReportState {

    private const val DIR_NAME = "fobos-diagnostics"
    private const val FILE_NAME = "ready-report.properties"
    private const val RUNNING_FILE_NAME = "running-report.properties"
    private const val VERSION = 1
    private val lock = Any()
    /**
     * A copy-on-write set lets notifyChanged iterate while listeners are added or removed, and
     * adding the same lambda instance twice keeps only one entry.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    data class ReadyReport(
        val readyAtWallMs: Long,
        val source: String,
    )

    data class RunningReport(
        val startedAtWallMs: Long,
        val source: String,
    )

    fun markRunning(source: String) {
        var changed = false
        synchronized(lock) {
            // Any I/O exception yields false here, so listeners are not notified of a write that
            // failed.
            changed = runCatching {
                val properties = Properties().apply {
                    setProperty("version", VERSION.toString())
                    setProperty("running", "true")
                    setProperty("startedAtWallMs", System.currentTimeMillis().toString())
                    // The source is redacted and flattened to a single line before storage, and it
                    // is redacted again when it is summarised.
                    setProperty("source", SensitiveDataRedactor.redact(source).replace('\n', ' '))
                }
                runningFile().write(properties)
                true
            }.getOrDefault(false)
        }
        if (changed) notifyChanged()
    }

    fun markReady(source: String) {
        var changed = false
        synchronized(lock) {
            changed = runCatching {
                val properties = Properties().apply {
                    setProperty("version", VERSION.toString())
                    setProperty("ready", "true")
                    setProperty("readyAtWallMs", System.currentTimeMillis().toString())
                    setProperty("source", SensitiveDataRedactor.redact(source).replace('\n', ' '))
                }
                readyFile().write(properties)
                // The running file is deleted only after the ready file has been written, so if
                // that write throws, the running state stays in place.
                runningFile().delete()
                true
            }.getOrDefault(false)
        }
        if (changed) notifyChanged()
    }

    fun markRead() {
        clear()
    }

    fun markExported() {
        markRead()
    }

    fun clear() {
        var changed = false
        synchronized(lock) {
            changed = runCatching {
                // The non-short-circuit `or` makes both deletes run; the result is true if either
                // file existed and was removed.
                readyFile().delete() or runningFile().delete()
            }.getOrDefault(false)
        }
        if (changed) notifyChanged()
    }

    fun clearRunning() {
        val changed = synchronized(lock) {
            runCatching { runningFile().delete() }.getOrDefault(false)
        }
        if (changed) notifyChanged()
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun readyReport(): ReadyReport? {
        return synchronized(lock) {
            runCatching {
                val file = readyFile()
                // A missing file, a load error, or a ready flag other than exactly "true" all
                // return null, since toBooleanStrictOrNull gives null for "TRUE".
                if (!file.exists()) return@runCatching null
                val properties = Properties().apply {
                    FileInputStream(file).use { load(it) }
                }
                if (properties.getProperty("ready")?.toBooleanStrictOrNull() != true) {
                    return@runCatching null
                }
                // A missing or unparsable timestamp becomes 0, which makes the summary's age equal
                // to the current wall-clock time.
                ReadyReport(
                    readyAtWallMs = properties.getProperty("readyAtWallMs")?.toLongOrNull() ?: 0L,
                    source = properties.getProperty("source").orEmpty(),
                )
            }.getOrNull()
        }
    }

    fun runningReport(): RunningReport? {
        return synchronized(lock) {
            runCatching {
                val file = runningFile()
                if (!file.exists()) return@runCatching null
                val properties = Properties().apply {
                    FileInputStream(file).use { load(it) }
                }
                if (properties.getProperty("running")?.toBooleanStrictOrNull() != true) {
                    return@runCatching null
                }
                RunningReport(
                    startedAtWallMs = properties.getProperty("startedAtWallMs")?.toLongOrNull() ?: 0L,
                    source = properties.getProperty("source").orEmpty(),
                )
            }.getOrNull()
        }
    }

    fun diagnosticSummary(): String {
        // The running state wins even when a ready file also exists. For example, a report started
        // at 1000 that is checked at 4000 gives "running ageMs=3000"; coerceAtLeast keeps the age
        // from going negative if the wall clock moves back.
        runningReport()?.let { report ->
            val ageMs = System.currentTimeMillis() - report.startedAtWallMs
            return "running ageMs=${ageMs.coerceAtLeast(0)} source=${SensitiveDataRedactor.redact(report.source)}"
        }
        val report = readyReport() ?: return "none"
        val ageMs = System.currentTimeMillis() - report.readyAtWallMs
        return "ready ageMs=${ageMs.coerceAtLeast(0)} source=${SensitiveDataRedactor.redact(report.source)}"
    }

    private fun readyFile(): File {
        return File(app.noBackupFilesDir, DIR_NAME).resolve(FILE_NAME)
    }

    private fun runningFile(): File {
        return File(app.noBackupFilesDir, DIR_NAME).resolve(RUNNING_FILE_NAME)
    }

    private fun notifyChanged() {
        // Each listener runs inside its own runCatching, so one that throws does not stop the
        // rest, and all of them run on the caller's thread.
        listeners.forEach { listener ->
            runCatching { listener() }
        }
    }

    // Writes to a temporary file first, then renames it over the target.
    private fun File.write(properties: Properties) {
        // Creates the diagnostics directory on the first write.
        parentFile?.mkdirs()
        val tmp = File(parentFile, "$name.tmp")
        FileOutputStream(tmp).use { output ->
            properties.store(output, "FOBOS Link diagnostic report state")
        }
        // If the rename fails, the existing target is deleted and the rename is tried once more.
        if (!tmp.renameTo(this)) {
            if (exists()) delete()
            tmp.renameTo(this)
        }
    }
}
