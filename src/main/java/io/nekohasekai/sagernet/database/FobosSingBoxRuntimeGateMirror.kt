/*
 * Stores an armed or disarmed flag tied to one profile id in a properties file under the app's
 * no-backup directory, and reads it back as a Snapshot. Both persist methods build a full property
 * set, write it under a shared lock, then re-read the file so the returned Snapshot reflects what
 * was actually stored. snapshot() turns a missing, unreadable or malformed file into a disarmed,
 * stale result. isAllowedForProfile passes only when the stored record is armed, at most seven
 * days old and names the same positive profile id.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Tiny file mirror for the hidden sing-box runtime arm.
 */
object FobosSingBoxRuntimeGateMirror {

    private const val DIR_NAME = "fobos-diagnostics"
    private const val FILE_NAME = "singbox-runtime-gate.properties"
    private const val VERSION = 1
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val STALE_AFTER_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * Serializes reads and writes of the mirror file within this process.
     */
    private val lock = Any()

    data class Snapshot(
        val source: String,
        val armed: Boolean,
        val profileId: Long,
        val updatedAtWallMs: Long,
        val storedAgeMs: Long,
        val stale: Boolean,
        val reason: String
    ) {
        fun describe(): String =
            "source=$source armed=$armed profileId=$profileId ageMs=$storedAgeMs stale=$stale reason=$reason"
    }

    fun persistArmed(profileId: Long, source: String): Snapshot {
        val now = System.currentTimeMillis()
        val properties = Properties().apply {
            setProperty("version", VERSION.toString())
            setProperty("armed", "true")
            setProperty("profileId", profileId.toString())
            setProperty("updatedAtWallMs", now.toString())
            setProperty("source", source)
            setProperty("reason", "hidden-one-profile-gate-armed")
        }
        synchronized(lock) {
            write(properties)
        }
        // Returns what the file now holds rather than the properties just built.
        return snapshot()
    }

    fun persistDisarmed(previousProfileId: Long, source: String): Snapshot {
        val now = System.currentTimeMillis()
        val properties = Properties().apply {
            setProperty("version", VERSION.toString())
            setProperty("armed", "false")
            setProperty("profileId", previousProfileId.toString())
            setProperty("updatedAtWallMs", now.toString())
            setProperty("source", source)
            setProperty("reason", "hidden-one-profile-gate-disarmed")
        }
        synchronized(lock) {
            write(properties)
        }
        return snapshot()
    }

    fun isAllowedForProfile(profileId: Long): Boolean {
        // Non-positive ids are rejected, so the -1 fallback profile id from none() or an
        // unparsable value can never match.
        if (profileId <= 0L) return false
        val snapshot = snapshot()
        return snapshot.armed && !snapshot.stale && snapshot.profileId == profileId
    }

    fun snapshot(): Snapshot = synchronized(lock) {
        runCatching {
            // A missing file returns early from snapshot() with reason "missing".
            val properties = read() ?: return none(reason = "missing")
            val updatedAt = properties.getProperty("updatedAtWallMs")?.toLongOrNull() ?: 0L
            // A missing or zero timestamp gives an age of Long.MAX_VALUE, which also makes the
            // record stale. A clock that moved backwards is clamped, so updatedAt 1,000 read at
            // 500 gives an age of 0.
            val storedAgeMs = if (updatedAt > 0L) {
                (System.currentTimeMillis() - updatedAt).coerceAtLeast(0L)
            } else {
                Long.MAX_VALUE
            }
            Snapshot(
                source = properties.getProperty("source").orEmpty().ifBlank { "persisted" },
                armed = properties.getProperty("armed")?.toBooleanStrictOrNull() ?: false,
                profileId = properties.getProperty("profileId")?.toLongOrNull() ?: -1L,
                updatedAtWallMs = updatedAt,
                storedAgeMs = storedAgeMs,
                stale = updatedAt <= 0L || storedAgeMs > STALE_AFTER_MS,
                reason = properties.getProperty("reason").orEmpty().ifBlank { "persisted-runtime-gate-mirror" }
            )
        }.getOrElse { error ->
            none(reason = "read-error-${error.javaClass.simpleName}")
        }
    }

    fun describe(): String = snapshot().describe()

    private fun none(reason: String): Snapshot = Snapshot(
        source = "none",
        armed = false,
        profileId = -1L,
        updatedAtWallMs = 0L,
        storedAgeMs = Long.MAX_VALUE,
        stale = true,
        reason = reason
    )

    /**
     * Files under noBackupFilesDir are excluded from Android auto backup.
     */
    private fun file(): File = File(File(app.noBackupFilesDir, DIR_NAME), FILE_NAME)

    private fun read(): Properties? {
        val target = file()
        // Returns null when the path is absent or is not a regular file.
        if (!target.isFile) return null
        return Properties().also { properties ->
            FileInputStream(target).use { input -> properties.load(input) }
        }
    }

    private fun write(properties: Properties) {
        val target = file()
        target.parentFile?.mkdirs()
        // Writes to a sibling temp file first, then renames it over the target.
        val temp = File(target.parentFile, "$FILE_NAME.tmp")
        FileOutputStream(temp).use { output ->
            properties.store(output, "FOBOS Link sing-box runtime gate mirror")
        }
        // If the first rename fails, an existing target is deleted and the rename is tried once
        // more.
        if (!temp.renameTo(target)) {
            if (target.exists()) target.delete()
            temp.renameTo(target)
        }
    }
}
