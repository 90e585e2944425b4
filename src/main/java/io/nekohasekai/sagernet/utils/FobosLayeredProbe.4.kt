package io.nekohasekai.sagernet.utils

import android.net.Network
import android.os.SystemClock
import io.nekohasekai.sagernet.database.FobosAppPlaybooks
import io.nekohasekai.sagernet.database.FobosStreamingMediaProfile

object FobosLayeredProbe {
    private enum class LocalTunnelMode(val label: String) {
        SOCKS("socks"),
        HTTP("http")
    }

    /**
     * Only targets in these groups, and with a path, are used for burst runs.
     */
    private val burstTargetGroups = setOf(
        "youtube",
        "meta-api",
        "meta-graph",
        "short-video",
        "cdn-edge",
        "ai",
        "trading",
        "telegram-media",
        "social",
        "site"
    )

    /**
     * This fetches the target path (default "/") over TLS through the local SOCKS tunnel. It
     * records timing, appends a finding on failure or slowness, and returns a one-line summary.
     */
    internal fun tlsPayloadProbe(target: Target, findings: MutableList<String>): String {
        val connectHost = stabilizedConnectHost(target)
        val variant = stabilizedVariantLabel(target, connectHost)
        val result = probeTlsGetViaLocalProxy(
            mode = LocalTunnelMode.SOCKS,
            host = target.host,
            connectHost = connectHost,
            path = target.path ?: "/",
            bytesLimit = target.bytesLimit
        )
        observeTimed("payload", "${target.host}:$variant", result, "layered-payload")
        observeFallbackSensitivePayloadCandidate(target, variant, connectHost, result, source = "payload")
        if (!result.ok) {
            // The stabilized wording is used only when a different connect host was actually
            // dialed, so the finding names it.
            findings += if (target.fallbackSensitive && connectHost != target.host) {
                "TLS/HTTP stabilized payload failed for ${target.host}: connectHost=$connectHost ${result.detail}."
            } else {
                "TLS/HTTP payload failed for ${target.host}: ${result.detail}."
            }
        } else if (result.elapsedMs > 5000L) {
            findings += "TLS/HTTP payload is slow for ${target.host}: total=${result.elapsedMs}ms."
        }
        return "payload group=${target.group} host=${target.host} variant=$variant ${result.detail}"
    }

    /**
     * Targets without a path are excluded here, even though the payload probe would default them
     * to "/".
     */
    internal fun soakTargets(source: List<Target>): List<Target> =
        source.filter { it.path != null && it.group in soakTargetGroups }

    internal fun burstTargets(source: List<Target>): List<Target> =
        source.filter { it.path != null && it.group in burstTargetGroups }

    internal fun telegramAppLiveSpeedRecorder(
        findings: MutableList<String>,
        network: Network,
        phase: String = "early-pre-controls"
    ): String {
        // The cache is loaded before lookups, so an unloaded cache is not mistaken for Telegram
        // not being installed.
        PackageCache.awaitLoadSync()
        val playbook = FobosAppPlaybooks.playbooks.firstOrNull { it.id == "telegram" }
        val expectedPackages = playbook?.packages ?: emptyList()
        val installed = expectedPackages.mapNotNull { packageName ->
            PackageCache.get(packageName)?.let { uid -> packageName to uid }
        }
        // With no installed Telegram package the recorder skips sampling entirely and lists the
        // packages it checked.
        if (installed.isEmpty()) {
            findings += "Telegram app live speed recorder did not find an installed Telegram package."
            return "telegram-app-live-recorder status=skipped phase=$phase reason=no-installed-telegram-package networkProfile=${telegramNetworkProfile(network)} packagesChecked=${expectedPackages.joinToString(",")}"
        }

        // Several packages can share one UID. Grouping by UID counts each UID once, and sorting
        // keeps the order of reads and of the report stable.
        val uidToPackages = installed.groupBy({ it.second }, { it.first })
        val uids = uidToPackages.keys.sorted()
        val first = readUidTraffic(uids)
        // UID counters are unsupported at the first read, so the recorder switches to device-wide
        // counters. Other apps' traffic then counts toward the totals too.
        if (!first.supported) {
            findings += "Android TrafficStats does not expose Telegram UID counters on this device; using a quiet device-wide fallback window."
            return telegramDeviceWideLiveSpeedFallback(
                installed = installed,
                uidToPackages = uidToPackages,
                telegramPackages = expectedPackages,
                routePlan = playbook?.routePlan?.name ?: "unknown",
                findings = findings,
                network = network,
                phase = phase
            )
        }

        // Sample the UID counters once per second for up to 60 seconds.
        val sampleRxKbps = mutableListOf<Long>()
        val windowStart = SystemClock.elapsedRealtime()
        var previousAt = windowStart
        var previousBytes = first
        var peakRxKbps = 0L
        var peakTxKbps = 0L
        // The loop blocks the calling thread for about 60 seconds, so it must never run on the
        // main thread. The check comes before the sleep, so the last sample can end slightly past
        // 60 000 ms, which gives roughly 60 samples.
        while (SystemClock.elapsedRealtime() - windowStart < 60_000L) {
            SystemClock.sleep(1_000L)
            val now = SystemClock.elapsedRealtime()
            val current = readUidTraffic(uids)
            // Stopping here leaves previousBytes and previousAt at the last good read, so the
            // totals below cover only the window that was actually sampled.
            if (!current.supported) break
            // This keeps each interval at least 1 ms, so a rate is never computed over zero
            // elapsed time.
            val elapsedMs = (now - previousAt).coerceAtLeast(1L)
            val rxKbps = bytesToKbps(current.rxBytes - previousBytes.rxBytes, elapsedMs)
            val txKbps = bytesToKbps(current.txBytes - previousBytes.txBytes, elapsedMs)
            sampleRxKbps += rxKbps
            peakRxKbps = maxOf(peakRxKbps, rxKbps)
            peakTxKbps = maxOf(peakTxKbps, txKbps)
            previousBytes = current
            previousAt = now
        }

        // The end time is the last good sample, not the current clock, so bytes and time match. If
        // the first in-loop read fails, this is 1 ms and both byte totals are 0.
        val totalElapsedMs = (previousAt - windowStart).coerceAtLeast(1L)
        // The total is clamped at zero, so a counter that goes backwards yields 0 rather than a
        // negative total. Per-sample deltas are not clamped, but peaks start at 0 and so stay at
        // or above it.
        val rxBytes = (previousBytes.rxBytes - first.rxBytes).coerceAtLeast(0L)
        val txBytes = (previousBytes.txBytes - first.txBytes).coerceAtLeast(0L)
        val avgRxKbps = bytesToKbps(rxBytes, totalElapsedMs)
        val avgTxKbps = bytesToKbps(txBytes, totalElapsedMs)
        val workloadLevel = telegramWorkloadLevel(rxBytes, avgRxKbps, peakRxKbps)
        val largeWorkload = workloadLevel == "large-download-window-captured"
        val workloadDeficit = telegramWorkloadDeficit(rxBytes, avgRxKbps, peakRxKbps)
        val sampleStalls = FobosStreamingMediaProfile.stallSummary(sampleRxKbps)
        val streamingVerdict = FobosStreamingMediaProfile.streamingVerdict(
            workloadLevel = workloadLevel,
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps,
            samples = sampleRxKbps
        )
        val streamingDeficit = FobosStreamingMediaProfile.streamingDeficit(
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps
        )
        // Zero traffic in both directions means nothing was downloaded. The user is asked to start
        // a download rather than given a speed finding.
        if (rxBytes == 0L && txBytes == 0L) {
            findings += "No Telegram app UID traffic observed during the live recorder window; start a Telegram file download while REC is running."
        } else if (workloadLevel == "partial-user-workload-not-authoritative") {
            findings += "Telegram app live recorder captured a partial workload but not an authoritative large-download window: phase=$phase rxBytes=$rxBytes avgRxKbps=$avgRxKbps peakRxKbps=$peakRxKbps deficit=$workloadDeficit."
        } else if (!largeWorkload) {
            findings += "Telegram app live recorder saw traffic but not a large download workload; do not treat this window as an Android Telegram speed verdict."
        }
        // The streaming-stability finding is raised only when a large workload was captured.
        // Smaller windows already get a workload finding above.
        if (streamingVerdict != "telegram-streaming-ready" && largeWorkload) {
            findings += "Telegram streaming/download window is not stable enough for video: phase=$phase verdict=$streamingVerdict streamingDeficit=$streamingDeficit stall=${sampleStalls.compact()}."
        }

        val network96Profile = telegramNetworkProfile(network)
        return "telegram-app-live-recorder status=ok phase=$phase windowMs=$totalElapsedMs intervalMs=1000 throughputUnit=kilobits-per-second networkProfile=$network96Profile networkPolicy=wifi-and-mobile-evidence-separated packages=${uidToPackages.entries.joinToString(",") { "${it.key}:${it.value.joinToString("+")}" }} vpnIncluded=${telegramVpnIncluded(expectedPackages)} routePlan=${playbook?.routePlan ?: "unknown"} proxyIpRanges=${FobosStreamingMediaProfile.telegramProxyIpRanges.joinToString("+")} udp443BlockedForPackages=true workloadCaptured=$largeWorkload workloadLevel=$workloadLevel workloadDeficit=$workloadDeficit workloadPolicy=streaming-large-download-required-min-rx-4MiB-or-avg-1500kbps-or-peak-6000kbps-partial-from-1MiB-or-512avg-or-2000peak speedVerdict=${telegramWorkloadVerdict(workloadLevel)} streamingVerdict=$streamingVerdict streamingDeficit=$streamingDeficit sampleStalls=${sampleStalls.compact()} rxBytes=$rxBytes txBytes=$txBytes avgRxKbps=$avgRxKbps avgTxKbps=$avgTxKbps peakRxKbps=$peakRxKbps peakTxKbps=$peakTxKbps samplesRxKbps=${sampleRxKbps.joinToString(",")} instruction=start-a-large-download-inside-the-Telegram-Android-app-while-REC-is-running"
    }

    /**
     * This repeats the UID sampling loop over device-wide counters. It reports the same fields,
     * prefixed with "device", and adds workloadSource=device-wide-fallback.
     */
    private fun telegramDeviceWideLiveSpeedFallback(
        installed: List<Pair<String, Int>>,
        uidToPackages: Map<Int, List<String>>,
        telegramPackages: List<String>,
        routePlan: String,
        findings: MutableList<String>,
        network: Network,
        phase: String
    ): String {
        val first = readDeviceTraffic()
        // No sampling happens on this path, so windowMs here is the nominal window, not a measured
        // one.
        if (!first.supported) {
            findings += "Android TrafficStats does not expose UID or device-wide counters on this device."
            return "telegram-app-live-recorder status=unsupported phase=$phase packages=${installed.joinToString(",") { "${it.first}:${it.second}" }} networkProfile=${telegramNetworkProfile(network)} windowMs=60000 reason=trafficstats-all-unsupported"
        }
        // Sample the device-wide counters once per second for up to 60 seconds.
        val sampleRxKbps = mutableListOf<Long>()
        val windowStart = SystemClock.elapsedRealtime()
        var previousAt = windowStart
        var previousBytes = first
        var peakRxKbps = 0L
        var peakTxKbps = 0L
        while (SystemClock.elapsedRealtime() - windowStart < 60_000L) {
            SystemClock.sleep(1_000L)
            val now = SystemClock.elapsedRealtime()
            val current = readDeviceTraffic()
            if (!current.supported) break
            val elapsedMs = (now - previousAt).coerceAtLeast(1L)
            val rxKbps = bytesToKbps(current.rxBytes - previousBytes.rxBytes, elapsedMs)
            val txKbps = bytesToKbps(current.txBytes - previousBytes.txBytes, elapsedMs)
            sampleRxKbps += rxKbps
            peakRxKbps = maxOf(peakRxKbps, rxKbps)
            peakTxKbps = maxOf(peakTxKbps, txKbps)
            previousBytes = current
            previousAt = now
        }
        val totalElapsedMs = (previousAt - windowStart).coerceAtLeast(1L)
        val rxBytes = (previousBytes.rxBytes - first.rxBytes).coerceAtLeast(0L)
        val txBytes = (previousBytes.txBytes - first.txBytes).coerceAtLeast(0L)
        val avgRxKbps = bytesToKbps(rxBytes, totalElapsedMs)
        val avgTxKbps = bytesToKbps(txBytes, totalElapsedMs)
        val workloadLevel = telegramWorkloadLevel(rxBytes, avgRxKbps, peakRxKbps)
        val largeWorkload = workloadLevel == "large-download-window-captured"
        val workloadDeficit = telegramWorkloadDeficit(rxBytes, avgRxKbps, peakRxKbps)
        val sampleStalls = FobosStreamingMediaProfile.stallSummary(sampleRxKbps)
        val streamingVerdict = FobosStreamingMediaProfile.streamingVerdict(
            workloadLevel = workloadLevel,
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps,
            samples = sampleRxKbps
        )
        val streamingDeficit = FobosStreamingMediaProfile.streamingDeficit(
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps
        )
        if (rxBytes == 0L && txBytes == 0L) {
            findings += "No device-wide traffic observed during the Telegram fallback recorder window; start a Telegram file download while REC is running."
        } else if (workloadLevel == "partial-user-workload-not-authoritative") {
            findings += "Telegram fallback recorder captured a partial device-wide workload but not an authoritative large-download window: phase=$phase rxBytes=$rxBytes avgRxKbps=$avgRxKbps peakRxKbps=$peakRxKbps deficit=$workloadDeficit."
        } else if (!largeWorkload) {
            findings += "Telegram fallback recorder saw only a small device-wide workload; keep other apps idle and run a large Telegram download before using this as a speed verdict."
        }
        if (streamingVerdict != "telegram-streaming-ready" && largeWorkload) {
            findings += "Telegram fallback recorder captured workload but streaming stability is weak: phase=$phase verdict=$streamingVerdict streamingDeficit=$streamingDeficit stall=${sampleStalls.compact()}."
        }
        return "telegram-app-live-recorder status=fallback-device-wide reason=trafficstats-uid-unsupported phase=$phase windowMs=$totalElapsedMs intervalMs=1000 throughputUnit=kilobits-per-second networkProfile=${telegramNetworkProfile(network)} networkPolicy=wifi-and-mobile-evidence-separated packages=${uidToPackages.entries.joinToString(",") { "${it.key}:${it.value.joinToString("+")}" }} vpnIncluded=${telegramVpnIncluded(telegramPackages)} routePlan=$routePlan proxyIpRanges=${FobosStreamingMediaProfile.telegramProxyIpRanges.joinToString("+")} udp443BlockedForPackages=true workloadCaptured=$largeWorkload workloadLevel=$workloadLevel workloadDeficit=$workloadDeficit workloadPolicy=streaming-large-download-required-min-rx-4MiB-or-avg-1500kbps-or-peak-6000kbps-partial-from-1MiB-or-512avg-or-2000peak speedVerdict=${telegramWorkloadVerdict(workloadLevel)} workloadSource=device-wide-fallback streamingVerdict=$streamingVerdict streamingDeficit=$streamingDeficit sampleStalls=${sampleStalls.compact()} deviceRxBytes=$rxBytes deviceTxBytes=$txBytes avgDeviceRxKbps=$avgRxKbps avgDeviceTxKbps=$avgTxKbps peakDeviceRxKbps=$peakRxKbps peakDeviceTxKbps=$peakTxKbps samplesDeviceRxKbps=${sampleRxKbps.joinToString(",")} instruction=keep-other-apps-idle-and-start-a-large-download-inside-the-Telegram-Android-app-while-REC-is-running"
    }

    /**
     * This maps a window to one of three labels. The callers compare these exact strings, so
     * renaming a label silently changes which findings are emitted.
     */
    private fun telegramWorkloadLevel(rxBytes: Long, avgRxKbps: Long, peakRxKbps: Long): String =
        when {
            telegramWorkloadCaptured(rxBytes, avgRxKbps, peakRxKbps) -> "large-download-window-captured"
            // All three values must be below their floors to count as idle. For example, rx 2 MiB
            // with avg 300 and peak 1500 is partial, because 1 MiB is 1 048 576 bytes and rx
            // exceeds it.
            rxBytes < 1_048_576L && avgRxKbps < 512L && peakRxKbps < 2000L ->
                "idle-or-small-window-not-authoritative"
            else -> "partial-user-workload-not-authoritative"
        }

}
