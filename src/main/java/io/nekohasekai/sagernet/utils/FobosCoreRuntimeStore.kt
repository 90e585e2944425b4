/*
 * Saves a diagnostic snapshot of the VPN core's runtime state as a Java properties file and turns
 * live or saved state into one space-separated key=value line. persist writes the current
 * VpnStats. markInactive clears the active flag, either by rewriting from fresh stats or by
 * patching the stored file. describeEffectiveRuntime prefers live stats when they look active and
 * otherwise reads the snapshot back. Every file access holds one lock, writes go to a temporary
 * file that is renamed over the snapshot, and runCatching swallows any failure.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.bg.core.CoreState
import io.nekohasekai.sagernet.bg.core.FobosCoreAdapterRegistry
import io.nekohasekai.sagernet.bg.core.FobosSingBoxRuntime
import io.nekohasekai.sagernet.bg.core.FobosVpnCoreManagers
import io.nekohasekai.sagernet.bg.core.VpnStats
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.io.FileOutputStream
import java.util.Properties

object FobosCoreRuntimeStore {
  private const val DIR_NAME = "fobos-diagnostics"
  private const val FILE_NAME = "core-runtime.properties"
  private const val VERSION = 1
  /**
   * Six hours, 6 × 60 × 60 × 1000 = 21,600,000 ms. A saved snapshot older than this is reported
   * with stale=true.
   */
  private const val STALE_AFTER_MS = 6L * 60L * 60L * 1000L

  /**
   * Guards both reads and writes of the snapshot file. The lock is reentrant, so markInactive can
   * call persist while already holding it.
   */
  private val lock = Any()

  fun persist(
    stats: VpnStats,
    active: Boolean = isActiveRuntime(stats),
  ) {
    synchronized(lock) {
      // Any I/O error or exception from the queried providers is dropped, so persist never throws
      // to its caller and may leave the old snapshot in place.
      runCatching {
        val properties = Properties().apply {
          setProperty("version", VERSION.toString())
          setProperty("active", active.toString())
          setProperty("updatedAtWallMs", System.currentTimeMillis().toString())
          setProperty("activeCore", stats.backend.id)
          // Stores the lowercased enum name, for example RUNNING becomes "running". readSnapshot
          // keeps it as a plain string.
          setProperty("coreManagerState", stats.state.name.lowercase())
          setProperty("activeRules", stats.activeRules.toString())
          setProperty(
            "startupHealthWindowMs",
            FobosSingBoxRuntime.STARTUP_HEALTH_WINDOW_MS.toString(),
          )
          setProperty("singBoxRuntimeAvailable", FobosSingBoxRuntime.locate().available.toString())
          setProperty(
            "singBoxRuntimeLaunch",
            "true",
          )
          setProperty(
            "useSingBoxRuntime",
            DataStore.fobosUseSingBoxRuntimeEnabled.toString(),
          )
          setProperty(
            "singBoxRuntimeProfileId",
            DataStore.fobosSingBoxRuntimeProfileId.toString(),
          )
          setProperty("singBoxStartupHealth", stats.startupHealthStatus)
          setProperty("singBoxStartupElapsedMs", stats.startupElapsedMs.toString())
          // A null exit code is written as "none", and readSnapshot reads it back as that string.
          setProperty("singBoxLastExitCode", stats.lastExitCode?.toString() ?: "none")
          setProperty("singBoxProcessAlive", stats.processAlive.toString())
          // Paths and the fallback reason are redacted and their newlines replaced with spaces, so
          // each stays on one value and one output line.
          setProperty("singBoxRuntimeConfig", stats.runtimeConfigPath.sanitize())
          setProperty("singBoxRuntimeLog", stats.runtimeLogPath.sanitize())
          setProperty("fallbackReason", (stats.fallbackReason ?: "none").sanitize())
        }
        val file = file()
        // Creates the diagnostics directory on first write. markInactive skips this because it
        // only runs once a snapshot exists.
        file.parentFile?.mkdirs()
        // Write to a temporary file first, then move it over the snapshot.
        val tmp = File(file.parentFile, "$FILE_NAME.tmp")
        FileOutputStream(tmp).use { output ->
          properties.store(output, "FOBOS Link core runtime snapshot")
        }
        // If the rename over an existing file fails, the old snapshot is deleted and the rename is
        // tried once more.
        if (!tmp.renameTo(file)) {
          if (file.exists()) file.delete()
          tmp.renameTo(file)
        }
      }
    }
  }

  /**
   * The default is evaluated on each call. If reading the live stats throws, stats is null and the
   * stored file is patched instead.
   */
  fun markInactive(stats: VpnStats? = runCatching { FobosVpnCoreManagers.stats() }.getOrNull()) {
    synchronized(lock) {
      runCatching {
        // With stats available, the whole snapshot is rewritten with active=false.
        // return@runCatching leaves only the lambda, still inside the lock.
        if (stats != null) {
          persist(stats = stats, active = false)
          return@runCatching
        }
        // With no stored file there is nothing to mark, so nothing is written.
        val properties = readProperties() ?: return@runCatching
        properties.setProperty("active", false.toString())
        properties.setProperty("updatedAtWallMs", System.currentTimeMillis().toString())
        val file = file()
        val tmp = File(file.parentFile, "$FILE_NAME.tmp")
        FileOutputStream(tmp).use { output ->
          properties.store(output, "FOBOS Link core runtime snapshot")
        }
        if (!tmp.renameTo(file)) {
          if (file.exists()) file.delete()
          tmp.renameTo(file)
        }
      }
    }
  }

  fun describeEffectiveRuntime(): String {
    val live = runCatching { FobosVpnCoreManagers.stats() }.getOrNull()
    // Live stats win only when isActiveRuntime accepts them; otherwise the saved snapshot
    // describes the last known run.
    if (live != null && isActiveRuntime(live)) {
      // Ages are zero and stale is false because the data is read directly rather than loaded from
      // disk.
      return live.describe(
        source = "process",
        active = true,
        ageMs = 0L,
        storedAgeMs = 0L,
        stale = false,
      )
    }

    // Used when there is no file or reading it fails: a minimal line naming the registry's
    // currently selected core, always marked stale.
    return readSnapshot()?.describe() ?: (
      "source=none active=false activeCore=${FobosCoreAdapterRegistry.selection().actual.id} " +
        "coreManagerState=unknown stale=true"
      )
  }

  /**
   * noBackupFilesDir is the Android app directory excluded from automatic backup.
   */
  private fun file(): File = File(app.noBackupFilesDir, DIR_NAME).resolve(FILE_NAME)

  /**
   * return@synchronized inside runCatching leaves the whole block with null. An exception while
   * loading also yields null through getOrNull.
   */
  private fun readSnapshot(): Snapshot? = synchronized(lock) {
    runCatching {
      val properties = readProperties() ?: return@synchronized null
      // A missing or unparsable key falls back to a default, for example activeRules=abc gives 0.
      // toBooleanStrictOrNull accepts only exact "true" or "false", so "TRUE" also falls back.
      Snapshot(
        active = properties.getProperty("active")?.toBooleanStrictOrNull() ?: false,
        updatedAtWallMs = properties.getProperty("updatedAtWallMs")?.toLongOrNull() ?: 0L,
        activeCore = properties.getProperty("activeCore").nonEmpty()
          ?: FobosCoreAdapterRegistry.selection().actual.id,
        coreManagerState = properties.getProperty("coreManagerState").nonEmpty() ?: "unknown",
        activeRules = properties.getProperty("activeRules")?.toIntOrNull() ?: 0,
        startupHealthWindowMs = properties.getProperty("startupHealthWindowMs")?.toLongOrNull()
          ?: FobosSingBoxRuntime.STARTUP_HEALTH_WINDOW_MS,
        singBoxRuntimeAvailable = properties.getProperty("singBoxRuntimeAvailable")
          ?.toBooleanStrictOrNull() ?: false,
        singBoxRuntimeLaunch = properties.getProperty("singBoxRuntimeLaunch")
          ?.toBooleanStrictOrNull() ?: true,
        useSingBoxRuntime = properties.getProperty("useSingBoxRuntime")
          ?.toBooleanStrictOrNull() ?: DataStore.fobosUseSingBoxRuntimeEnabled,
        singBoxRuntimeProfileId = properties.getProperty("singBoxRuntimeProfileId")
          ?.toLongOrNull() ?: DataStore.fobosSingBoxRuntimeProfileId,
        singBoxStartupHealth = properties.getProperty("singBoxStartupHealth").nonEmpty() ?: "none",
        singBoxStartupElapsedMs = properties.getProperty("singBoxStartupElapsedMs")?.toLongOrNull() ?: 0L,
        singBoxLastExitCode = properties.getProperty("singBoxLastExitCode").nonEmpty() ?: "none",
        singBoxProcessAlive = properties.getProperty("singBoxProcessAlive")?.toBooleanStrictOrNull() ?: false,
        singBoxRuntimeConfig = properties.getProperty("singBoxRuntimeConfig").nonEmpty() ?: "none",
        singBoxRuntimeLog = properties.getProperty("singBoxRuntimeLog").nonEmpty() ?: "none",
        fallbackReason = properties.getProperty("fallbackReason").nonEmpty() ?: "none",
      )
    }.getOrNull()
  }

  /**
   * Returns null only when the file is absent. Load errors propagate to the caller's runCatching.
   */
  private fun readProperties(): Properties? {
    val file = file()
    if (!file.exists()) return null
    val properties = Properties()
    file.inputStream().use(properties::load)
    return properties
  }

  /**
   * Counts as active when the state is RUNNING or FALLBACK, or whenever the process is alive
   * regardless of state.
   */
  private fun isActiveRuntime(stats: VpnStats): Boolean =
    stats.state == CoreState.RUNNING || stats.state == CoreState.FALLBACK || stats.processAlive

  /**
   * Formats live stats. Sing-box availability, the health window and the DataStore settings are
   * read at call time, not taken from the stats.
   */
  private fun VpnStats.describe(
    source: String,
    active: Boolean,
    ageMs: Long,
    storedAgeMs: Long,
    stale: Boolean,
  ): String = "source=$source " +
    "active=$active " +
    "ageMs=$ageMs " +
    "storedAgeMs=$storedAgeMs " +
    "stale=$stale " +
    "activeCore=${backend.id} " +
    "coreManagerState=${state.name.lowercase()} " +
    "rules=$activeRules " +
    "startupHealthWindowMs=${FobosSingBoxRuntime.STARTUP_HEALTH_WINDOW_MS} " +
    "singBoxRuntimeAvailable=${FobosSingBoxRuntime.locate().available} " +
    "singBoxRuntimeLaunch=true " +
    "useSingBoxRuntime=${DataStore.fobosUseSingBoxRuntimeEnabled} " +
    "singBoxRuntimeProfileId=${DataStore.fobosSingBoxRuntimeProfileId} " +
    "singBoxStartupHealth=$startupHealthStatus " +
    "singBoxStartupElapsedMs=$startupElapsedMs " +
    "singBoxLastExitCode=${lastExitCode ?: "none"} " +
    "singBoxProcessAlive=$processAlive " +
    "singBoxRuntimeConfig=${runtimeConfigPath.sanitize()} " +
    "singBoxRuntimeLog=${runtimeLogPath.sanitize()} " +
    "fallbackReason=${(fallbackReason ?: "none").sanitize()}"

  /**
   * Treats blank strings like null, so a key present with an empty value still takes its default.
   */
  private fun String?.nonEmpty(): String? = this?.takeIf { it.isNotBlank() }
  private fun String.sanitize(): String =
    SensitiveDataRedactor.redact(this).replace('\n', ' ').replace('\r', ' ')

  /**
   * Parsed form of the stored file. Its string fields were already sanitized when written, so
   * describe prints them unchanged.
   */
  private data class Snapshot(
    val active: Boolean,
    val updatedAtWallMs: Long,
    val activeCore: String,
    val coreManagerState: String,
    val activeRules: Int,
    val startupHealthWindowMs: Long,
    val singBoxRuntimeAvailable: Boolean,
    val singBoxRuntimeLaunch: Boolean,
    val useSingBoxRuntime: Boolean,
    val singBoxRuntimeProfileId: Long,
    val singBoxStartupHealth: String,
    val singBoxStartupElapsedMs: Long,
    val singBoxLastExitCode: String,
    val singBoxProcessAlive: Boolean,
    val singBoxRuntimeConfig: String,
    val singBoxRuntimeLog: String,
    val fallbackReason: String,
  ) {
    fun describe(): String {
      // Example: stored 1,000 and now 5,000 gives 4,000. A timestamp in the future clamps to 0,
      // and a missing timestamp gives -1.
      val ageMs = if (updatedAtWallMs > 0L) {
        (System.currentTimeMillis() - updatedAtWallMs).coerceAtLeast(0L)
      } else {
        -1L
      }
      // Stale when the age is unknown (-1) or over six hours, so a seven-hour-old snapshot gives
      // stale=true. storedAgeMs repeats ageMs here.
      val stale = ageMs < 0L || ageMs > STALE_AFTER_MS
      return "source=persisted " +
        "active=$active " +
        "ageMs=$ageMs " +
        "storedAgeMs=$ageMs " +
        "stale=$stale " +
        "activeCore=$activeCore " +
        "coreManagerState=$coreManagerState " +
        "rules=$activeRules " +
        "startupHealthWindowMs=$startupHealthWindowMs " +
        "singBoxRuntimeAvailable=$singBoxRuntimeAvailable " +
        "singBoxRuntimeLaunch=$singBoxRuntimeLaunch " +
        "useSingBoxRuntime=$useSingBoxRuntime " +
        "singBoxRuntimeProfileId=$singBoxRuntimeProfileId " +
        "singBoxStartupHealth=$singBoxStartupHealth " +
        "singBoxStartupElapsedMs=$singBoxStartupElapsedMs " +
        "singBoxLastExitCode=$singBoxLastExitCode " +
        "singBoxProcessAlive=$singBoxProcessAlive " +
        "singBoxRuntimeConfig=$singBoxRuntimeConfig " +
        "singBoxRuntimeLog=$singBoxRuntimeLog " +
        "fallbackReason=$fallbackReason"
    }
  }
}
