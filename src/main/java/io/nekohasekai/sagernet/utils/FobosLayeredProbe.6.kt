package io.nekohasekai.sagernet.utils

import android.net.TrafficStats
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosStreamingMediaProfile
import io.nekohasekai.sagernet.database.FobosTelegramSustainedDownloadProofGate
import io.nekohasekai.sagernet.database.FobosTelegramThroughputDropAnalyzer

object FobosLayeredProbe {

    // Map a global Telegram verdict to the recommended next step.
    private fun telegramGlobalNextAction(verdict: String): String {
        // Unrecognised verdicts fall back to reviewing the web controls.
        return when (verdict) {
            "telegram-web-control-ok-app-workload-not-captured" ->
                "run-rec-with-large-telegram-android-download-and-keep-other-apps-idle"
            "telegram-web-control-ok-app-workload-partial-repeat-with-longer-download" ->
                "repeat-rec-with-longer-telegram-android-download-and-keep-other-apps-idle"
            "telegram-app-workload-captured-tunnel-required-direct-blocked" ->
                "keep-telegram-on-proxy-tcp-remote-dns-and-review-app-throughput"
            "telegram-app-not-in-vpn-routing-fix-required" ->
                "include-telegram-packages-in-vpn-or-disable-app-bypass"
            "telegram-app-workload-captured-compare-tunnel-vs-direct" ->
                "compare-app-recorder-throughput-against-web-control-and-underlay"
            "telegram-web-api-media-tunnel-control-failing" ->
                "inspect-telegram-tunnel-control-failures-before-runtime-owner-switch"
            else -> "review-telegram-web-controls"
        }
    }

    // Merge the early and late Telegram recorder windows into one evidence line.
    internal fun telegramAppSpeedEvidenceMerge(earlyRecorderLine: String, lateRecorderLine: String, findings: MutableList<String>): String {
        // Index 0 is always the early window and index 1 the late one; the comparisons below rely
        // on that order.
        val evidenceParts = listOf(
            telegramRecorderEvidence(earlyRecorderLine, "early-pre-controls"),
            telegramRecorderEvidence(lateRecorderLine, "late-post-controls"),
        )
        // Sort key order is workload rank, then streaming verdict rank, then average rate, then
        // received bytes. first() cannot fail because the list always holds exactly two windows.
        val best = evidenceParts.sortedWith(
            compareByDescending<TelegramRecorderEvidence> {
                telegramWorkloadRank(it.workloadLevel)
            }.thenByDescending {
                FobosStreamingMediaProfile.streamingVerdictRank(it.streamingVerdict)
            }.thenByDescending {
                it.avgRxKbps
            }.thenByDescending { it.rxBytes },
        ).first()
        // Only a large captured window counts. A partial window never makes the app speed
        // authoritative.
        val workloadDetected = best.workloadLevel == "large-download-window-captured"
        val partialCount = evidenceParts.count {
            it.workloadLevel == "partial-user-workload-not-authoritative"
        }
        val idleCount = evidenceParts.count {
            it.workloadLevel == "idle-or-small-window-not-authoritative"
        }
        // Same value as workloadDetected, kept as a separate field for the report.
        val appSpeedAuthoritative = workloadDetected
        val workloadDeficit = telegramWorkloadDeficit(best.rxBytes, best.avgRxKbps, best.peakRxKbps)
        val streamingDeficit = FobosStreamingMediaProfile.streamingDeficit(
            best.rxBytes,
            best.avgRxKbps,
            best.peakRxKbps,
        )
        // Sustained download verdict compares early-window and late-window throughput.
        val sustainedDownloadVerdict = FobosStreamingMediaProfile.sustainedDownloadVerdict(
            evidenceParts[0].workloadLevel,
            evidenceParts[0].avgRxKbps,
            evidenceParts[0].nonZeroPercent,
            evidenceParts[1].workloadLevel,
            evidenceParts[1].avgRxKbps,
            evidenceParts[0].networkProfile,
            evidenceParts[1].networkProfile,
        )
        // Telegram sustained download proof gate over the early and late windows.
        val sustainedProofSnapshot = FobosTelegramSustainedDownloadProofGate.evaluate(
            evidenceParts[0].networkProfile,
            evidenceParts[1].networkProfile,
            sustainedDownloadVerdict,
            best.streamingVerdict,
            workloadDetected,
        )
        val throughputDropSnapshot = FobosTelegramThroughputDropAnalyzer.evaluate(
            evidenceParts[0].avgRxKbps,
            evidenceParts[1].avgRxKbps,
            evidenceParts[0].peakRxKbps,
            evidenceParts[1].peakRxKbps,
            evidenceParts[0].rxBytes,
            evidenceParts[1].rxBytes,
            evidenceParts[0].nonZeroPercent,
            evidenceParts[1].nonZeroPercent,
            evidenceParts[0].networkProfile,
            evidenceParts[1].networkProfile,
            sustainedDownloadVerdict,
            best.streamingVerdict,
            workloadDetected,
        )
        // Branch order matters. A network change outranks every throughput verdict, and the pause
        // and drop verdicts are checked before proofReady, so a proof gate cannot hide them.
        val nextAction = when {
            sustainedDownloadVerdict.startsWith("telegram-download-network-changed") ->
                "repeat-rec-on-one-stable-network-wifi-only-or-cellular-only-before-route-retune"
            sustainedDownloadVerdict == "telegram-download-fast-start-then-idle-or-paused" ->
                "repeat-with-one-continuous-telegram-file-download-and-watch-if-app-pauses-after-buffer"
            sustainedDownloadVerdict == "telegram-download-fast-start-then-throughput-drop" ->
                throughputDropSnapshot.nextAction
            sustainedProofSnapshot.proofReady ->
                "telegram-sustained-download-proof-ready-no-route-retune-needed"
            workloadDetected && best.streamingVerdict == "telegram-streaming-ready" ->
                "telegram-streaming-window-ready-review-user-cdn-or-server-side-throttle-if-video-still-hangs"
            workloadDetected ->
                "review-telegram-streaming-stalls-and-large-transfer-throughput"
            partialCount > 0 ->
                "repeat-rec-with-longer-telegram-android-download-or-streaming-media"
            else ->
                "run-rec-while-telegram-android-download-is-already-active"
        }
        // Reported only when no window reached the large level but at least one was partial.
        if (!workloadDetected && partialCount > 0) {
            findings += "Telegram app recorder evidence merge found only partial Telegram workload across recorder windows: bestPhase=${best.phase} bestRxBytes=${best.rxBytes} bestAvgRxKbps=${best.avgRxKbps} bestPeakRxKbps=${best.peakRxKbps} deficit=$workloadDeficit."
        }
        val throughputDropDetail = buildString {
            append("telegram-app-speed-evidence windows=")
            append(evidenceParts.size)
            append(" early=")
            append(telegramEvidenceCompact(evidenceParts[0]))
            append(" late=")
            append(telegramEvidenceCompact(evidenceParts[1]))
            append(" bestPhase=")
            append(best.phase)
            append(" bestStatus=")
            append(best.status)
            append(" bestWorkloadSource=")
            append(best.workloadSource)
            append(" bestWorkloadLevel=")
            append(best.workloadLevel)
            append(" bestWorkloadDeficit=")
            append(workloadDeficit)
            append(" bestStreamingVerdict=")
            append(best.streamingVerdict)
            append(" bestStreamingDeficit=")
            append(streamingDeficit)
            append(" bestRxBytes=")
            append(best.rxBytes)
            append(" bestAvgRxKbps=")
            append(best.avgRxKbps)
            append(" bestPeakRxKbps=")
            append(best.peakRxKbps)
            append(" sustainedDownloadVerdict=")
            append(sustainedDownloadVerdict)
            append(" sustainedProofReady=")
            append(sustainedProofSnapshot.proofReady)
            append(" sustainedProofInvalidatedByNetworkChange=")
            append(sustainedProofSnapshot.proofInvalidatedByNetworkChange)
            append(" sustainedProofEarlyNetworkKey=")
            append(sustainedProofSnapshot.earlyNetworkKey)
            append(" sustainedProofLateNetworkKey=")
            append(sustainedProofSnapshot.lateNetworkKey)
            append(" throughputDropObserved=")
            append(throughputDropSnapshot.dropObserved)
            append(" throughputDropPercent=")
            append(throughputDropSnapshot.dropPercent)
            append(" throughputDropClass=")
            append(throughputDropSnapshot.dropClass)
            append(" throughputDropLikelyCause=")
            append(throughputDropSnapshot.likelyCause)
            append(" earlyNetworkProfile=")
            append(evidenceParts[0].networkProfile)
            append(" lateNetworkProfile=")
            append(evidenceParts[1].networkProfile)
            append(" earlyNonZeroPct=")
            append(evidenceParts[0].nonZeroPercent)
            append(" lateNonZeroPct=")
            append(evidenceParts[1].nonZeroPercent)
            append(" partialWindows=")
            append(partialCount)
            append(" idleWindows=")
            append(idleCount)
            append(" appSpeedAuthoritative=")
            append(appSpeedAuthoritative)
            append(" nextAction=")
            append(nextAction)
        }
        // The output is three lines: the merged summary, the proof gate description, then the
        // throughput drop description.
        return buildString {
            append(throughputDropDetail)
            append('\n')
            append(sustainedProofSnapshot.describe())
            append('\n')
            append(throughputDropSnapshot.describe())
        }
    }

    // Parse one Telegram recorder summary into an evidence row for cross-window comparison.
    private fun telegramRecorderEvidence(line: String, phase: String): TelegramRecorderEvidence {
        // Per-app tokens win over the device-wide ones. A token that is missing or not a whole
        // number counts as 0, so a line with no usable figures ranks as idle.
        val rxBytes = tokenLong(line, "rxBytes") ?: tokenLong(line, "deviceRxBytes") ?: 0L
        val avgRxKbps = tokenLong(line, "avgRxKbps") ?: tokenLong(line, "avgDeviceRxKbps") ?: 0L
        val peakRxKbps = tokenLong(line, "peakRxKbps") ?: tokenLong(line, "peakDeviceRxKbps") ?: 0L
        val status = tokenValue(line, "status").ifBlank { "unknown" }
        // A level recorded in the line is used as is. Only when it is absent is the level derived
        // from the parsed figures.
        val workloadLevel = tokenValue(line, "workloadLevel").ifBlank {
            telegramWorkloadLevel(rxBytes, avgRxKbps, peakRxKbps)
        }
        val workloadSource = tokenValue(line, "workloadSource").ifBlank {
            // Without a source token, the status alone decides between device-wide and per-UID
            // attribution.
            if (status == "fallback-device-wide") "device-wide-fallback" else "uid-trafficstats"
        }
        // No fast-start samples are available here, so the fallback verdict is computed from byte
        // and rate figures alone.
        val streamingFastStart = emptyList<String>()
        val streamingVerdict = tokenValue(line, "streamingVerdict").ifBlank {
            FobosStreamingMediaProfile.streamingVerdict(
                workloadLevel,
                rxBytes,
                avgRxKbps,
                peakRxKbps,
                streamingFastStart,
            )
        }
        val sampleStalls = tokenValue(line, "sampleStalls")
        val nonZeroPercent = if (sampleStalls.isBlank()) {
            0
        } else {
            // For sampleStalls "samples=20,nonZero=15" this gives 75. A missing key reads as "0",
            // integer division truncates, and zero samples yields 0 instead of dividing by zero.
            val samples = sampleStalls.substringAfter("samples=", "0").substringBefore(",").toIntOrNull() ?: 0
            val nonZero = sampleStalls.substringAfter("nonZero=", "0").substringBefore(",").toIntOrNull() ?: 0
            if (samples > 0) nonZero * 100 / samples else 0
        }
        return TelegramRecorderEvidence(
            phase = tokenValue(line, "phase").ifBlank { phase },
            status = status,
            workloadLevel = workloadLevel,
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps,
            workloadSource = workloadSource,
            streamingVerdict = streamingVerdict,
            networkProfile = tokenValue(line, "networkProfile").ifBlank { "unknown" },
            nonZeroPercent = nonZeroPercent,
        )
    }

    // Compact one-line summary of a Telegram recorder window.
    private fun telegramEvidenceCompact(value: TelegramRecorderEvidence): String {
        return "${value.phase}:${value.status}:${value.workloadLevel}" +
            ":stream=${value.streamingVerdict}" +
            ":rx=${value.rxBytes}" +
            ":avg=${value.avgRxKbps}" +
            ":peak=${value.peakRxKbps}" +
            ":nonZero=${value.nonZeroPercent}" +
            ":net=${value.networkProfile}" +
            ":source=${value.workloadSource}"
    }

    // Rank Telegram workload windows for best-window selection.
    internal fun telegramWorkloadRank(level: String): Int {
        // Idle and any unrecognised level share the lowest rank.
        return when (level) {
            "large-download-window-captured" -> 2
            "partial-user-workload-not-authoritative" -> 1
            else -> 0
        }
    }

    private fun telegramCompactProbe(probe: TimedProbe): String {
        // Without a status token, the probe's ok flag supplies "ok" or "failed". A missing tls or
        // firstByte time is reported as -1 ms, and missing bytes or kbps as 0.
        val status = Regex("status=([^\\s]+)").find(probe.detail)?.groupValues?.getOrNull(1) ?: if (probe.ok) "ok" else "failed"
        val bytes = extractDetailLong(probe.detail, "bytes") ?: 0L
        val kbps = extractDetailLong(probe.detail, "kbps") ?: 0L
        val firstByte = extractDetailLong(probe.detail, "firstByte") ?: -1L
        val tlsMs = extractDetailLong(probe.detail, "tls") ?: -1L
        return "ok=${probe.ok},status=$status,total=${probe.elapsedMs}ms,tls=${tlsMs}ms,firstByte=${firstByte}ms,bytes=$bytes,kbps=$kbps"
    }

    private fun tokenValue(line: String, name: String): String {
        // The key must start the line or follow whitespace, so a key that ends a longer key is not
        // matched. The value runs to the next whitespace, and an absent key gives "".
        return Regex("(?:^|\\s)${Regex.escape(name)}=([^\\s]+)")
            .find(line)
            ?.groupValues
            ?.getOrNull(1)
            .orEmpty()
    }

    private fun tokenLong(line: String, name: String): Long? {
        return tokenValue(line, name).toLongOrNull()
    }

    private fun readUidTraffic(uids: List<Int>): UidTrafficSample {
        var rx = 0L
        var tx = 0L
        var supported = true
        uids.forEach { uid ->
            val uidRx = TrafficStats.getUidRxBytes(uid)
            val uidTx = TrafficStats.getUidTxBytes(uid)
            // One unsupported UID marks the whole sample unsupported, yet the other UIDs' counts
            // are still summed. An empty list gives 0/0 and supported.
            if (uidRx == TrafficStats.UNSUPPORTED.toLong() || uidTx == TrafficStats.UNSUPPORTED.toLong()) {
                supported = false
            } else {
                rx += uidRx
                tx += uidTx
            }
        }
        return UidTrafficSample(rx, tx, supported)
    }

    private fun readDeviceTraffic(): UidTrafficSample {
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        // Both counters must be available. Otherwise the sample reports zeros instead of the
        // UNSUPPORTED value.
        val supported = rx != TrafficStats.UNSUPPORTED.toLong() && tx != TrafficStats.UNSUPPORTED.toLong()
        return UidTrafficSample(if (supported) rx else 0L, if (supported) tx else 0L, supported)
    }

    // Bytes over milliseconds gives kilobits per second.
    private fun bytesToKbps(bytes: Long, elapsedMs: Long): Long {
        // Bytes times 8 over milliseconds equals kilobits per second: 1,000,000 bytes in 2,000 ms
        // gives 4,000 kbps. Elapsed time is floored at 1 ms so zero never divides.
        if (bytes <= 0L) {
            return 0L
        }
        return bytes * 8L / elapsedMs.coerceAtLeast(1L)
    }

    // In bypass mode the listed apps skip the VPN; otherwise only the listed apps use it.
    private fun telegramVpnIncluded(packages: List<String>): Boolean {
        // With per-app proxying off, every app goes through the VPN.
        if (!DataStore.proxyApps) {
            return true
        }
        // The list is newline-separated and blank lines are ignored.
        val individual = DataStore.individual.split('\n').filter { it.isNotBlank() }.toSet()
        // In bypass mode, one listed Telegram package is enough to count as excluded. Otherwise
        // one listed package is enough to count as included.
        return if (DataStore.bypass) {
            packages.none { it in individual }
        } else {
            packages.any { it in individual }
        }
    }

}
