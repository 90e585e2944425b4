/*
 * Derives a power mode from the device's screen and power-save flags and from FobosRouteBrain's
 * route health. That mode stretches the watchdog, server-probe and health-log intervals and sets
 * the window for rate-limiting repetitive info diagnostics. Each public method calls snapshot()
 * afresh, so results track the current device state and no mode is cached. applyRuntimeGuard
 * writes low-drain values back to DataStore and reports each change, while findings only reports
 * the same conditions. diagnostics builds a text report whose battery lens scores drain risk from
 * settings, the active network's transport and the diagnostics report state.
 */
package io.nekohasekai.sagernet.database

import android.net.NetworkCapabilities
import android.os.SystemClock
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.utils.FobosDiagnosticsReportState
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

object FobosBatteryGovernor {

    /**
     * SAVER wins whenever power-save is on; BALANCED needs the screen off plus "stable" health
     * with score at least 85; everything else is ACTIVE.
     */
    enum class Mode {
        ACTIVE,
        BALANCED,
        SAVER,
    }

    data class Finding(
        val id: String,
        val message: String,
    )

    /**
     * Point-in-time reading of device flags, route health and the DataStore battery settings, read
     * by the interval methods, findings and diagnostics.
     */
    data class Snapshot(
        val mode: Mode,
        val interactive: Boolean,
        val powerSave: Boolean,
        val healthState: String,
        val healthScore: Int,
        val profileStats: Boolean,
        val appStats: Boolean,
        val wakeLock: Boolean,
        val speedIntervalMs: Int,
    )

    /**
     * Floors in ms used by the interval methods: BALANCED uses the SCREEN_OFF_ values and SAVER
     * the POWER_SAVE_ values; each only raises a caller's base interval, never lowers it.
     */
    private const val POWER_SAVE_WATCHDOG_MS = 120_000L
    private const val SCREEN_OFF_WATCHDOG_MS = 75_000L
    private const val POWER_SAVE_SERVER_PROBE_MS = 360_000L
    private const val SCREEN_OFF_SERVER_PROBE_MS = 240_000L
    private const val POWER_SAVE_HEALTH_LOG_MS = 600_000L
    private const val SCREEN_OFF_HEALTH_LOG_MS = 300_000L
    /**
     * Lowest traffic polling interval the guard allows; the two recommended values feed only the
     * lens text and are never written to DataStore.
     */
    private const val MIN_SPEED_INTERVAL_MS = 3_000
    private const val POWER_SAVE_RECOMMENDED_SPEED_INTERVAL_MS = 10_000
    private const val SCREEN_OFF_RECOMMENDED_SPEED_INTERVAL_MS = 8_000
    /**
     * Maps a rate-limit key to the elapsedRealtime of its last persisted message, where 0 means
     * never persisted; concurrent types let loggers on several threads share it.
     */
    private val diagnosticLogClock = ConcurrentHashMap<String, AtomicLong>()

    fun snapshot(): Snapshot {
        val health = FobosRouteBrain.healthSnapshot()
        // If reading power state throws, screen-on and power-save-off are assumed, which leans
        // toward ACTIVE so intervals are not stretched on failure.
        val interactive = runCatching { SagerNet.power.isInteractive }.getOrDefault(true)
        val powerSave = runCatching { SagerNet.power.isPowerSaveMode }.getOrDefault(false)
        val mode = when {
            powerSave -> Mode.SAVER
            // Example: screen off, state "stable", score 84 gives ACTIVE; score 85 gives BALANCED.
            !interactive && health.state == "stable" && health.score >= 85 -> Mode.BALANCED
            else -> Mode.ACTIVE
        }
        return Snapshot(
            mode = mode,
            interactive = interactive,
            powerSave = powerSave,
            healthState = health.state,
            healthScore = health.score,
            profileStats = DataStore.profileTrafficStatistics,
            appStats = DataStore.appTrafficStatistics,
            wakeLock = DataStore.acquireWakeLock,
            speedIntervalMs = DataStore.speedInterval,
        )
    }

    /**
     * An unhealthy tunnel keeps the base period so recovery checks are not slowed. Example: base
     * 30000 in SAVER gives max(30000, 120000) = 120000, while base 200000 stays 200000.
     */
    fun watchdogCheckIntervalMs(baseMs: Long, tunnelUnhealthy: Boolean): Long {
        if (tunnelUnhealthy) return baseMs
        return when (snapshot().mode) {
            Mode.ACTIVE -> baseMs
            Mode.BALANCED -> max(baseMs, SCREEN_OFF_WATCHDOG_MS)
            Mode.SAVER -> max(baseMs, POWER_SAVE_WATCHDOG_MS)
        }
    }

    /**
     * Same mode rule as the watchdog check but with no unhealthy bypass; e.g. base 60000 in
     * BALANCED gives 240000.
     */
    fun watchdogServerProbeIntervalMs(baseMs: Long): Long {
        return when (snapshot().mode) {
            Mode.ACTIVE -> baseMs
            Mode.BALANCED -> max(baseMs, SCREEN_OFF_SERVER_PROBE_MS)
            Mode.SAVER -> max(baseMs, POWER_SAVE_SERVER_PROBE_MS)
        }
    }

    fun watchdogHealthLogIntervalMs(baseMs: Long): Long {
        return when (snapshot().mode) {
            Mode.ACTIVE -> baseMs
            Mode.BALANCED -> max(baseMs, SCREEN_OFF_HEALTH_LOG_MS)
            Mode.SAVER -> max(baseMs, POWER_SAVE_HEALTH_LOG_MS)
        }
    }

    /**
     * Non-info levels always pass; among info lines only four message or tag patterns are
     * throttled, and every other info line passes.
     */
    fun shouldPersistDiagnostic(level: String, tag: String, message: String): Boolean {
        val normalized = level.uppercase(Locale.ROOT)
        if (normalized == "W" || normalized == "E") return true
        if (normalized != "I") return true

        // Repetitive info messages are rate-limited per source key.
        val key = when {
            // Message prefixes are checked before the tag, so a picker-tagged message starting
            // with a watchdog prefix uses the watchdog key; the tag match ignores case.
            message.startsWith("FOBOS Watchdog path ok") -> "watchdog-ok"
            message.startsWith("FOBOS Watchdog started") -> "watchdog-start"
            message.startsWith("FOBOS Adaptive Engine") -> "adaptive-report"
            tag.contains("FobosNetworkPicker", true) -> "network-picker"
            else -> return true
        }
        // Throttle window follows the mode: 120000 ms in ACTIVE, 300000 in BALANCED, 600000 in
        // SAVER.
        val intervalMs = watchdogHealthLogIntervalMs(120_000L)
        val now = SystemClock.elapsedRealtime()
        val clock = diagnosticLogClock.getOrPut(key) { AtomicLong(0L) }
        // Compare-and-set loop: the first message for a key always passes, and if another thread
        // stores its timestamp first, the retry sees it and suppresses this one, so at most one
        // message per key passes per window. Example: last at 1000, now 100000 in ACTIVE gives
        // 99000 < 120000, so false.
        while (true) {
            val previous = clock.get()
            if (previous != 0L && now - previous < intervalMs) return false
            if (clock.compareAndSet(previous, now)) return true
        }
    }

    /**
     * Forces the four battery-heavy settings to low-drain values and returns one finding per
     * setting actually changed. The list is empty when nothing needed changing, so an immediate
     * second call returns empty.
     */
    fun applyRuntimeGuard(): MutableList<Finding> {
        val result = mutableListOf<Finding>()
        if (DataStore.acquireWakeLock) {
            repair(result, "battery-wakelock", "Battery Governor disabled WakeLock.") {
                DataStore.acquireWakeLock = false
            }
        }
        if (DataStore.appTrafficStatistics) {
            repair(result, "battery-app-stats", "Battery Governor disabled per-app traffic statistics.") {
                DataStore.appTrafficStatistics = false
            }
        }
        if (DataStore.profileTrafficStatistics) {
            repair(
                result,
                "battery-profile-stats",
                "Battery Governor disabled notification traffic polling by default.",
            ) {
                DataStore.profileTrafficStatistics = false
            }
        }
        // Only intervals below 3000 ms are raised; larger user values are left alone.
        if (DataStore.speedInterval < MIN_SPEED_INTERVAL_MS) {
            repair(result, "battery-speed-interval", "Battery Governor raised traffic polling interval to $MIN_SPEED_INTERVAL_MS" + "ms.") {
                DataStore.speedInterval = MIN_SPEED_INTERVAL_MS
            }
        }
        return result
    }

    /**
     * Read-only counterpart of applyRuntimeGuard: it reports the same conditions without writing
     * and merges the two statistics flags into a single finding.
     */
    fun findings(): MutableList<Finding> {
        val result = mutableListOf<Finding>()
        val snapshot = snapshot()
        if (snapshot.wakeLock) result.add(Finding("battery-wakelock", "WakeLock is enabled and can keep CPU awake."))
        if (snapshot.profileStats || snapshot.appStats) {
            result.add(Finding("battery-traffic-stats", "Traffic statistics polling is enabled and can increase battery drain."))
        }
        if (snapshot.speedIntervalMs < MIN_SPEED_INTERVAL_MS) {
            result.add(Finding("battery-speed-interval", "Traffic polling interval is below $MIN_SPEED_INTERVAL_MS" + "ms."))
        }
        return result
    }

    /**
     * Header, mode and health line, settings line, then the battery lens; trim drops the trailing
     * newline.
     */
    fun diagnostics(): String {
        val snapshot = snapshot()
        return buildString {
            appendLine("FOBOS Battery Governor 0.3.2")
            appendLine("mode=${snapshot.mode} interactive=${snapshot.interactive} powerSave=${snapshot.powerSave} health=${snapshot.healthState}/${snapshot.healthScore} speedInterval=${snapshot.speedIntervalMs}ms")
            appendLine("wakeLock=${snapshot.wakeLock} profileStats=${snapshot.profileStats} appStats=${snapshot.appStats} watchdogActive=${DataStore.fobosSelfHealingTunnel}")
            append(batteryLens(snapshot))
            appendLine()
        }.trim()
    }

    /**
     * Collects active drain factors, then derives drainRisk, a recommended polling interval, a
     * recommendation and a background policy, each from the first matching branch of its when.
     */
    private fun batteryLens(snapshot: Snapshot): String {
        val factors = mutableListOf<String>()
        val network = activeNetworkBatterySummary()
        val diagnostics = diagnosticsBatteryState()
        if (snapshot.wakeLock) factors.add("wakeLock")
        if (snapshot.profileStats) factors.add("profileStats")
        if (snapshot.appStats) factors.add("appStats")
        if (DataStore.fobosSelfHealingTunnel) factors.add("watchdog")
        if (DataStore.enableDebug) factors.add("debug")
        if (DataStore.enablePcap) factors.add("pcap")
        if (DataStore.trafficSniffing) factors.add("sniffing")
        if (DataStore.destinationOverride) factors.add("destinationOverride")
        if (snapshot.speedIntervalMs < MIN_SPEED_INTERVAL_MS) factors.add("pollingTooFast")
        if (network.radioCost == "cellular-high") factors.add("cellularRadio")
        if (diagnostics.startsWith("running")) factors.add("diagnosticsRunning")

        // Uses the same conditions as the Mode choice in snapshot, so SAVER maps to 10000,
        // BALANCED to 8000 and ACTIVE to 3000.
        val recommendedSpeedIntervalMs = when {
            snapshot.powerSave -> POWER_SAVE_RECOMMENDED_SPEED_INTERVAL_MS
            !snapshot.interactive && snapshot.healthState == "stable" && snapshot.healthScore >= 85 -> {
                SCREEN_OFF_RECOMMENDED_SPEED_INTERVAL_MS
            }
            else -> MIN_SPEED_INTERVAL_MS
        }
        // Order sets priority: wakeLock or pcap is high even alone, and with no factors the risk
        // comes only from polling below the recommended interval. Example: power-save on, no
        // factors, interval 5000 < 10000 gives medium.
        val drainRisk = when {
            factors.any { it == "wakeLock" || it == "pcap" } -> "high"
            factors.contains("diagnosticsRunning") -> "medium"
            factors.contains("cellularRadio") && !snapshot.interactive -> "medium"
            factors.size >= 2 -> "medium"
            factors.size == 1 -> "low"
            snapshot.powerSave && snapshot.speedIntervalMs < recommendedSpeedIntervalMs -> "medium"
            !snapshot.interactive && snapshot.speedIntervalMs < recommendedSpeedIntervalMs -> "low"
            else -> "normal"
        }
        // First match wins, so a running diagnostics report masks every other recommendation.
        val recommendation = when {
            diagnostics.startsWith("running") -> "wait-for-rec-finish-before-judging-battery"
            snapshot.wakeLock -> "disable-wakelock"
            snapshot.profileStats || snapshot.appStats -> "disable-traffic-stats"
            DataStore.fobosSelfHealingTunnel -> "keep-watchdog-off-in-recovery"
            network.radioCost == "cellular-high" -> "compare-same-session-on-wifi-and-cellular"
            snapshot.speedIntervalMs < recommendedSpeedIntervalMs -> "raise-speed-interval-when-screen-off-or-power-save"
            else -> "no-expensive-battery-options-enabled"
        }
        val backgroundPolicy = when {
            snapshot.powerSave -> "power-save-throttle-recommended"
            !snapshot.interactive && snapshot.healthState == "stable" && snapshot.healthScore >= 85 -> {
                "screen-off-throttle-recommended"
            }
            else -> "screen-on-active"
        }
        // An empty factor list is printed as "none".
        return "FOBOS Battery Lens 0.3.70 drainRisk=$drainRisk factors=${factors.ifEmpty { listOf("none") }.joinToString(",")} network=${network.summary} radioCost=${network.radioCost} diagnostics=$diagnostics backgroundPolicy=$backgroundPolicy recommendedSpeedInterval=${recommendedSpeedIntervalMs}ms currentSpeedInterval=${snapshot.speedIntervalMs}ms recommendation=$recommendation"
    }

    private data class NetworkBatterySummary(
        val summary: String,
        val radioCost: String,
    )

    /**
     * A null active network yields "active=none" and any exception yields "active=unknown"; both
     * carry radioCost "unknown".
     */
    private fun activeNetworkBatterySummary(): NetworkBatterySummary {
        return runCatching {
            val network = SagerNet.connectivity.activeNetwork
                ?: return@runCatching NetworkBatterySummary("active=none", "unknown")
            val caps = SagerNet.connectivity.getNetworkCapabilities(network)
            val transports = transportSummary(caps)
            val validated = caps.hasCompat(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val unmetered = caps.hasCompat(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            val notVpn = caps.hasCompat(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            // Null capabilities give 0 kbps and, through hasCompat and transportSummary, false
            // flags and "unknown" transports.
            val downKbps = caps?.linkDownstreamBandwidthKbps ?: 0
            val upKbps = caps?.linkUpstreamBandwidthKbps ?: 0
            val radioCost = when {
                // Cellular is checked first, so a network reporting both cellular and wifi is
                // costed as cellular-high.
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular-high"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi-normal"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet-low"
                else -> "unknown"
            }
            NetworkBatterySummary(
                summary = "active=true transports=$transports validated=$validated notVpn=$notVpn notMetered=$unmetered downKbps=$downKbps upKbps=$upKbps",
                radioCost = radioCost,
            )
        }.getOrElse {
            NetworkBatterySummary("active=unknown", "unknown")
        }
    }

    /**
     * A running report takes precedence over a ready one; age is wall-clock ms since start or
     * ready, clamped to 0 if the clock moved back.
     */
    private fun diagnosticsBatteryState(): String {
        FobosDiagnosticsReportState.runningReport()?.let { report ->
            val age = (System.currentTimeMillis() - report.startedAtWallMs).coerceAtLeast(0L)
            return "running:${sanitizeToken(report.source.ifBlank { "unknown" })}:ageMs=$age"
        }
        FobosDiagnosticsReportState.readyReport()?.let { report ->
            val age = (System.currentTimeMillis() - report.readyAtWallMs).coerceAtLeast(0L)
            return "ready:${sanitizeToken(report.source.ifBlank { "unknown" })}:ageMs=$age"
        }
        return "none"
    }

    /**
     * Joins matched transports with "+", e.g. "wifi+vpn", or returns "other" when none of the five
     * listed transports match.
     */
    private fun transportSummary(caps: NetworkCapabilities?): String {
        if (caps == null) return "unknown"
        val transports = mutableListOf<String>()
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports.add("wifi")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.add("cellular")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.add("ethernet")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) transports.add("bluetooth")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports.add("vpn")
        return transports.ifEmpty { listOf("other") }.joinToString("+")
    }

    /**
     * Treats null capabilities as lacking every capability.
     */
    private fun NetworkCapabilities?.hasCompat(capability: Int): Boolean {
        return this != null && hasCapability(capability)
    }

    /**
     * Collapses whitespace runs to "-", replaces any other character outside letters, digits and _
     * . : - with "_", and caps the result at 80 characters. Example: "user tap/now" becomes
     * "user-tap_now".
     */
    private fun sanitizeToken(value: String): String {
        return value.replace(Regex("\\s+"), "-")
            .replace(Regex("[^A-Za-z0-9_.:-]"), "_")
            .take(80)
    }

    /**
     * The write runs before the finding is recorded, so if block throws, no finding is added and
     * the exception propagates out of applyRuntimeGuard.
     */
    private inline fun repair(findings: MutableList<Finding>, id: String, message: String, block: () -> Unit) {
        block()
        findings.add(Finding(id, message))
    }
}
