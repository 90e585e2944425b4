/*
 * Keeps a snapshot of the last VPN session in a properties file under the app's no-backup files
 * directory, so diagnostics can still describe it once the process no longer holds it. persist and
 * markInactive write snapshots under one shared lock, and readSnapshot reads under the same lock.
 * The public readers use the live values held by VpnService first and fall back to the file only
 * when the process has none. Each key is parsed leniently with a default, so a missing or
 * malformed key gives false, zero, empty or null instead of an error.
 */
package io.nekohasekai.sagernet.utils

import android.os.SystemClock
import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.bg.VpnService.Companion.LastVpnSession
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

object FobosVpnSessionStore {

    private const val VERSION = 1
    private const val DIR_NAME = "fobos-diagnostics"
    private const val FILE_NAME = "vpn-session.properties"
    /**
     * Six hours, or 21,600,000 ms; describe reports a snapshot as stale when its last update is
     * older than this or has no update time.
     */
    private const val STALE_AFTER_MS = 6 * 60 * 60 * 1000L

    /**
     * Shared monitor for persist, markInactive and readSnapshot, so that within this process a
     * read and the temp-then-rename write sequence do not interleave.
     */
    private val lock = Any()

    fun persist(session: LastVpnSession) {
        synchronized(lock) {
            // Persisting is best effort: any I/O or other exception is caught and dropped, so the
            // caller never sees a failure.
            runCatching {
                writeSnapshot(propertiesFor(session, System.currentTimeMillis()))
            }
        }
    }

    /**
     * The default reads VpnService.lastVpnSession at call time. With a session, the whole snapshot
     * is rewritten with active=false. With null, the existing file is edited in place so its other
     * fields are kept, and nothing happens if no file exists yet.
     */
    fun markInactive(session: LastVpnSession? = VpnService.lastVpnSession) {
        synchronized(lock) {
            runCatching {
                if (session != null) {
                    writeSnapshot(propertiesFor(session.copy(active = false), System.currentTimeMillis()))
                } else {
                    readProperties()?.let { properties ->
                        properties.setProperty("active", false.toString())
                        properties.setProperty("updatedAtWallMs", System.currentTimeMillis().toString())
                        writeSnapshot(properties)
                    }
                }
            }
        }
    }

    fun effectiveActualTunImplementation(): Int? {
        // The in-process value wins, and the file is consulted only when it is null, as after a
        // process restart.
        return VpnService.lastActualTunImplementation ?: readSnapshot()?.actualTunImplementation
    }

    fun describeEffectiveSession(): String {
        val processOwned = VpnService.describeLastSession()
        // "none" is the value from VpnService.describeLastSession that this method treats as
        // having no in-process session; any other value is returned with a source=process prefix.
        if (processOwned != "none") return "source=process $processOwned"
        return readSnapshot()?.describe() ?: "none"
    }

    private fun file(): File {
        return File(File(app.noBackupFilesDir, DIR_NAME), FILE_NAME)
    }

    private fun propertiesFor(session: LastVpnSession, nowWallMs: Long): Properties {
        // Convert the elapsed-realtime start of the session into wall-clock time
        val ageMs = (SystemClock.elapsedRealtime() - session.establishedAtElapsedMs).coerceAtLeast(0L)
        return Properties().apply {
            setProperty("version", VERSION.toString())
            setProperty("active", session.active.toString())
            // Example: a session established at elapsed time 10,000 and saved at elapsed time
            // 70,000 has ageMs 60,000, so with nowWallMs 1,000,000 the stored start is 940,000.
            // The clamp keeps the start from going below zero.
            setProperty("establishedAtWallMs", (nowWallMs - ageMs).coerceAtLeast(0L).toString())
            setProperty("updatedAtWallMs", nowWallMs.toString())
            setProperty("mtu", session.mtu.toString())
            setProperty("requestedTunImplementation", session.requestedTunImplementation.toString())
            setProperty("actualTunImplementation", session.actualTunImplementation.toString())
            setProperty("hasExternalOutbound", session.hasExternalOutbound.toString())
            setProperty("includeSelfInVpn", session.includeSelfInVpn.toString())
            setProperty("proxyApps", session.proxyApps.toString())
            setProperty("fobosRussianAppBypass", session.fobosRussianAppBypass.toString())
            setProperty("directApps", session.directApps.toString())
            // Newlines are flattened so that this value stays on a single line inside describe's
            // output.
            setProperty("directAppStatus", session.directAppStatus.replace('\n', ' '))
            setProperty("allowedApps", session.allowedApps.toString())
            setProperty("ipv6", session.ipv6.toString())
            setProperty("bypassLan", session.bypassLan.toString())
            setProperty("metered", session.metered.toString())
            // The network string passes through SensitiveDataRedactor.redact before it is written,
            // and describe appends it unchanged as the last part of its line.
            setProperty("network", SensitiveDataRedactor.redact(session.network).replace('\n', ' '))
        }
    }

    private fun writeSnapshot(properties: Properties) {
        val target = file()
        target.parentFile?.mkdirs()
        // Write to a temporary file first, then move it over the target
        val tmp = File(target.parentFile, "$FILE_NAME.tmp")
        FileOutputStream(tmp).use { stream ->
            properties.store(stream, "FOBOS Link VPN session snapshot")
        }
        // If the rename fails, any existing target is deleted and the rename is tried once more;
        // the result of that second attempt is not checked.
        if (!tmp.renameTo(target)) {
            if (target.exists()) target.delete()
            tmp.renameTo(target)
        }
    }

    private fun readSnapshot(): Snapshot? {
        return synchronized(lock) {
            runCatching {
                // Returns null when the file is absent or when reading throws. Missing keys become
                // false or 0, and missing tun ids become null, which tunName shows as UNKNOWN.
                readProperties()?.let { properties ->
                    Snapshot(
                        active = properties.getProperty("active")?.toBooleanStrictOrNull() ?: false,
                        establishedAtWallMs = properties.getProperty("establishedAtWallMs")?.toLongOrNull() ?: 0L,
                        updatedAtWallMs = properties.getProperty("updatedAtWallMs")?.toLongOrNull() ?: 0L,
                        mtu = properties.getProperty("mtu")?.toIntOrNull() ?: 0,
                        requestedTunImplementation = properties.getProperty("requestedTunImplementation")?.toIntOrNull(),
                        actualTunImplementation = properties.getProperty("actualTunImplementation")?.toIntOrNull(),
                        hasExternalOutbound = properties.getProperty("hasExternalOutbound")?.toBooleanStrictOrNull() ?: false,
                        includeSelfInVpn = properties.getProperty("includeSelfInVpn")?.toBooleanStrictOrNull() ?: false,
                        proxyApps = properties.getProperty("proxyApps")?.toBooleanStrictOrNull() ?: false,
                        fobosRussianAppBypass = properties.getProperty("fobosRussianAppBypass")?.toBooleanStrictOrNull() ?: false,
                        directApps = properties.getProperty("directApps")?.toIntOrNull() ?: 0,
                        directAppStatus = properties.getProperty("directAppStatus") ?: "",
                        allowedApps = properties.getProperty("allowedApps")?.toIntOrNull() ?: 0,
                        ipv6 = properties.getProperty("ipv6")?.toBooleanStrictOrNull() ?: false,
                        bypassLan = properties.getProperty("bypassLan")?.toBooleanStrictOrNull() ?: false,
                        metered = properties.getProperty("metered")?.toBooleanStrictOrNull() ?: false,
                        network = properties.getProperty("network").orEmpty()
                    )
                }
            }.getOrNull()
        }
    }

    private fun readProperties(): Properties? {
        val source = file()
        // Returning null for an absent file lets markInactive skip writing when nothing was ever
        // persisted.
        if (!source.exists()) return null
        return Properties().also { properties ->
            FileInputStream(source).use { stream -> properties.load(stream) }
        }
    }

    private fun tunName(tunImplementation: Int?): String {
        // Only the two Key constants get names; null or any other id gives UNKNOWN.
        return when (tunImplementation) {
            Key.TUN_IMPLEMENTATION_GVISOR -> "GVISOR"
            Key.TUN_IMPLEMENTATION_SYSTEM -> "SYSTEM"
            else -> "UNKNOWN"
        }
    }

    /**
     * In-memory form of the persisted file, with one field for each stored key except version.
     */
    private data class Snapshot(
        val active: Boolean,
        val establishedAtWallMs: Long,
        val updatedAtWallMs: Long,
        val mtu: Int,
        val requestedTunImplementation: Int?,
        val actualTunImplementation: Int?,
        val hasExternalOutbound: Boolean,
        val includeSelfInVpn: Boolean,
        val proxyApps: Boolean,
        val fobosRussianAppBypass: Boolean,
        val directApps: Int,
        val directAppStatus: String,
        val allowedApps: Int,
        val ipv6: Boolean,
        val bypassLan: Boolean,
        val metered: Boolean,
        val network: String,
    ) {
        fun describe(): String {
            val nowWallMs = System.currentTimeMillis()
            // A value of -1 marks an unknown time. For example, updatedAtWallMs 0 gives
            // storedAgeMs -1 and so stale=true, and an update seven hours old gives 25,200,000,
            // which is above the limit and also stale.
            val ageMs = if (establishedAtWallMs > 0L) (nowWallMs - establishedAtWallMs).coerceAtLeast(0L) else -1L
            val storedAgeMs = if (updatedAtWallMs > 0L) (nowWallMs - updatedAtWallMs).coerceAtLeast(0L) else -1L
            val stale = storedAgeMs < 0L || storedAgeMs > STALE_AFTER_MS
            return "source=persisted active=$active ageMs=$ageMs storedAgeMs=$storedAgeMs stale=$stale " +
                "mtu=$mtu requestedTun=${tunName(requestedTunImplementation)} " +
                "actualTun=${tunName(actualTunImplementation)} " +
                "hasExternalOutbound=$hasExternalOutbound " +
                "includeSelfInVpn=$includeSelfInVpn " +
                "excludeSelfFromVpn=${!includeSelfInVpn} " +
                "proxyApps=$proxyApps " +
                "fobosRussianAppBypass=$fobosRussianAppBypass " +
                "directApps=$directApps " +
                "directAppStatus=${directAppStatus.ifBlank { "none" }} " +
                "allowedApps=$allowedApps " +
                "ipv6=$ipv6 " +
                "bypassLan=$bypassLan " +
                "metered=$metered " +
                network
        }
    }
}
