/*
 * Holds the Telegram app package names, proxy domain and IP lists, and the numeric thresholds,
 * plus pure functions that turn download measurements into verdict strings. stallSummary counts
 * zero-valued samples, and streamingReady and streamingVerdict both build on it with the same
 * throughput test (any one metric) and stall test (both limits). sustainedDownloadVerdict compares
 * an early and a late window, but first requires equal keys from stableTransportKey. The only
 * mutable state is the two volatile override arrays, which the domain and IP getters and
 * diagnostics read on every call. streamingVerdictRank matches the exact strings streamingVerdict
 * returns, so a renamed verdict must change in both places.
 */
package io.nekohasekai.sagernet.database

/**
 * Telegram streaming-media profile: package and domain lists plus the
 * thresholds used to classify Telegram download and streaming measurements.
 */
object FobosStreamingMediaProfile {
    const val VERSION = "0.3.126"

    // Telegram package families included in the streaming UID policy.
    val telegramPackages: List<String> = listOf(
        "org.telegram.messenger",        // official
        "org.telegram.messenger.web",    // official web
        "org.telegram.plus",             // Plus
        "org.thunderdog.challegram",     // Telegram X
        "nekox.messenger",               // NekoX
        "tw.nekomimi.nekogram",          // Nekogram
    )

    // Telegram core/API/Web domains.
    val telegramCoreDomains: List<String> = listOf(
        "domain:telegram.org",
        "domain:t.me",
        "domain:telegram.me",
        "domain:telegram.dog",
        "domain:telegra.ph",
        "domain:tdesktop.com",
        "domain:telesco.pe",
        "full:api.telegram.org",
        "full:web.telegram.org",
    )

    /**
     * Appended after the core list in telegramProxyDomains when no domain override is set.
     */
    val telegramMediaCandidateDomains: List<String> = listOf(
        "domain:cdn-telegram.org",
        "domain:telegram-cdn.org",
    )

    // Optional override; when non-empty it replaces the built-in domain list.
    @Volatile
    var serverTgDomainsOverride: Array<String>? = null

    // Optional override; when non-empty it replaces the built-in IP ranges.
    @Volatile
    var serverTgIpsOverride: Array<String>? = null

    // Combined proxy domain list (core + candidates), or the override with
    // bare entries prefixed by "domain:".
    val telegramProxyDomains: List<String>
        get() {
            // Reads the volatile field once so the null check and the mapping use the same array
            // even if another thread swaps it meanwhile.
            val override = serverTgDomainsOverride
            if (override != null && override.isNotEmpty()) {
                // An empty array falls through to the built-in list just as null does. Prefixed
                // entries pass unchanged, while a bare "example.org" becomes "domain:example.org".
                // Unlike the built-in branch, the override is not deduplicated.
                return override.map { d -> if (d.startsWith("domain:") || d.startsWith("full:")) d else "domain:$d" }
            }
            // distinct keeps first-occurrence order, core entries first, giving 11 entries today.
            return (telegramCoreDomains + telegramMediaCandidateDomains).distinct()
        }

    // Telegram IP ranges for the explicit-proxy IP rule; a non-empty override wins.
    val telegramProxyIpRanges: List<String>
        get() {
            // Same single-read snapshot of the volatile field as the domain getter; toList returns
            // a new list rather than exposing the array.
            val override = serverTgIpsOverride
            if (override != null && override.isNotEmpty()) return override.toList()
            return listOf(
                "91.108.0.0/16",
                "149.154.160.0/20",
            )
        }

    const val NAIVE_LARGE_TRANSFER_CONCURRENCY = 16

    /**
     * 4 MiB, 4,194,304 bytes. This one is an Int, while the byte thresholds below are Long.
     */
    const val TELEGRAM_SPEED_BYTES_LIMIT = 4 * 1024 * 1024
    const val TELEGRAM_SPEED_ATTEMPTS = 2
    const val TELEGRAM_SPEED_READ_TIMEOUT_MS = 20_000

    // Thresholds for a large download window being captured.
    const val TELEGRAM_LARGE_WORKLOAD_MIN_RX_BYTES = 4L * 1024L * 1024L
    /**
     * These are alternatives: largeWorkloadCaptured is true as soon as any one of the three is
     * reached.
     */
    const val TELEGRAM_LARGE_WORKLOAD_MIN_AVG_RX_KBPS = 1_500L
    const val TELEGRAM_LARGE_WORKLOAD_MIN_PEAK_RX_KBPS = 6_000L

    // Partial workload window thresholds.
    const val TELEGRAM_PARTIAL_WORKLOAD_MIN_RX_BYTES = 1024L * 1024L
    const val TELEGRAM_PARTIAL_WORKLOAD_MIN_PEAK_RX_KBPS = 2000L
    const val TELEGRAM_PARTIAL_WORKLOAD_MIN_AVG_RX_KBPS = 512L
    /**
     * 12 MiB is 12,582,912 bytes. The labels in streamingDeficit hard-code 12MiB, 3000 and 10000,
     * so changing these values also means changing those labels.
     */
    const val TELEGRAM_STREAMING_MIN_RX_BYTES = 12L * 1024L * 1024L
    const val TELEGRAM_STREAMING_MIN_AVG_RX_KBPS = 3_000L
    const val TELEGRAM_STREAMING_MIN_PEAK_RX_KBPS = 10_000L
    /**
     * Both stall limits are inclusive: a window with a zero streak of exactly 3 or exactly 45%
     * zeros still passes.
     */
    const val TELEGRAM_MAX_ZERO_SAMPLE_STREAK = 3
    const val TELEGRAM_MAX_ZERO_SAMPLE_PERCENT = 45

    // A sustained download needs a fast early window with enough non-zero
    // samples and no >=80% throughput drop between the early and late windows.
    const val TELEGRAM_SUSTAINED_MIN_AVG_RX_KBPS = 8_000L
    /**
     * Compared with >=, while the drop limit below is compared with <, so a drop of exactly 80% is
     * not steady.
     */
    const val TELEGRAM_SUSTAINED_MIN_NON_ZERO_PERCENT = 55
    const val TELEGRAM_SUSTAINED_MAX_IDLE_DROP_PERCENT = 80

    // A continuous Telegram app-traffic window.
    const val TELEGRAM_APP_LIVE_WINDOW_MS = 60_000L

    // A change of the stable transport between early and late windows
    // invalidates a sustained-download proof.
    const val NETWORK_CHANGE_INVALIDATES_SUSTAINED_PROOF = true

    const val POLICY =
        "telegram-sustained-download-proxy-tcp-remote-dns"

    const val STABLE_TRANSPORT_PROOF_POLICY =
        "stable-transport-sustained-download-proof"

    /**
     * zeroSamples + nonZeroSamples always equals samples, and zeroSamplePercent is rounded down.
     */
    data class StallSummary(
        val samples: Int,
        val zeroSamples: Int,
        val zeroSamplePercent: Int,
        val longestZeroStreak: Int,
        val nonZeroSamples: Int,
    ) {
        /**
         * Renders every field as one comma-separated key=value string.
         */
        fun compact(): String = "samples=$samples,zero=$zeroSamples,zeroPct=$zeroSamplePercent," +
            "longestZeroStreak=$longestZeroStreak,nonZero=$nonZeroSamples"
    }

    fun stallSummary(samples: List<Long>): StallSummary {
        // An empty list yields all zeros, and that summary passes both stall limits in
        // streamingReady and streamingVerdict.
        if (samples.isEmpty()) return StallSummary(0, 0, 0, 0, 0)
        var currentStreak = 0
        var longestStreak = 0
        var zeroSamples = 0
        for (sample in samples) {
            // Negative values count as zero samples, just like 0.
            if (sample <= 0L) {
                zeroSamples += 1
                currentStreak += 1
                if (currentStreak > longestStreak) longestStreak = currentStreak
            } else {
                currentStreak = 0
            }
        }
        // Integer division floors: 3 zero samples out of 7 give 300 / 7 = 42.
        val zeroPercent = zeroSamples * 100 / samples.size
        return StallSummary(
            samples = samples.size,
            zeroSamples = zeroSamples,
            zeroSamplePercent = zeroPercent,
            longestZeroStreak = longestStreak,
            nonZeroSamples = samples.size - zeroSamples,
        )
    }

    /**
     * Gives the same answer as the ready branch of streamingVerdict, but ignores the workload
     * level.
     */
    fun streamingReady(
        rxBytes: Long,
        avgRxKbps: Long,
        peakRxKbps: Long,
        samples: List<Long>,
    ): Boolean {
        val stalls = stallSummary(samples)
        // One metric is enough: 1 MiB received at a 10,000 kbps peak still counts as
        // throughput-ready.
        val throughputReady = rxBytes >= TELEGRAM_STREAMING_MIN_RX_BYTES ||
            avgRxKbps >= TELEGRAM_STREAMING_MIN_AVG_RX_KBPS ||
            peakRxKbps >= TELEGRAM_STREAMING_MIN_PEAK_RX_KBPS
        val stallReady = stalls.zeroSamplePercent <= TELEGRAM_MAX_ZERO_SAMPLE_PERCENT &&
            stalls.longestZeroStreak <= TELEGRAM_MAX_ZERO_SAMPLE_STREAK
        return throughputReady && stallReady
    }

    fun streamingVerdict(
        workloadLevel: String,
        rxBytes: Long,
        avgRxKbps: Long,
        peakRxKbps: Long,
        samples: List<Long>,
    ): String {
        val stalls = stallSummary(samples)
        val throughputReady = rxBytes >= TELEGRAM_STREAMING_MIN_RX_BYTES ||
            avgRxKbps >= TELEGRAM_STREAMING_MIN_AVG_RX_KBPS ||
            peakRxKbps >= TELEGRAM_STREAMING_MIN_PEAK_RX_KBPS
        val stallReady = stalls.zeroSamplePercent <= TELEGRAM_MAX_ZERO_SAMPLE_PERCENT &&
            stalls.longestZeroStreak <= TELEGRAM_MAX_ZERO_SAMPLE_STREAK
        // The two non-authoritative workload levels are checked first, so they return their own
        // label whatever the throughput; any other level string falls through to the four
        // throughput/stall combinations.
        return when {
            workloadLevel == "idle-or-small-window-not-authoritative" ->
                "telegram-streaming-workload-not-captured"
            workloadLevel == "partial-user-workload-not-authoritative" ->
                "telegram-streaming-workload-partial-repeat-longer-video"
            throughputReady && stallReady -> "telegram-streaming-ready"
            !throughputReady && stallReady -> "telegram-streaming-throughput-low"
            throughputReady && !stallReady -> "telegram-streaming-bursty-window"
            else -> "telegram-streaming-low-throughput-and-bursty"
        }
    }

    /** Orders the verdicts of [streamingVerdict] for sorting, ready highest, unknown lowest. */
    fun streamingVerdictRank(verdict: String): Int = when (verdict) {
        "telegram-streaming-ready" -> 5
        "telegram-streaming-bursty-window" -> 4
        "telegram-streaming-throughput-low" -> 3
        "telegram-streaming-low-throughput-and-bursty" -> 2
        "telegram-streaming-workload-partial-repeat-longer-video" -> 1
        "telegram-streaming-workload-not-captured" -> 0
        else -> -1
    }

    /**
     * Reports how far each metric is from its streaming threshold, clamping a surplus to 0; for
     * example, avg 2,500 gives avgRxKbpsTo3000:500.
     */
    fun streamingDeficit(rxBytes: Long, avgRxKbps: Long, peakRxKbps: Long): String {
        val missingRxBytes = TELEGRAM_STREAMING_MIN_RX_BYTES - rxBytes
        val missingAvgKbps = TELEGRAM_STREAMING_MIN_AVG_RX_KBPS - avgRxKbps
        val missingPeakKbps = TELEGRAM_STREAMING_MIN_PEAK_RX_KBPS - peakRxKbps
        return "rxBytesTo12MiB:${missingRxBytes.coerceAtLeast(0L)}," +
            "avgRxKbpsTo3000:${missingAvgKbps.coerceAtLeast(0L)}," +
            "peakRxKbpsTo10000:${missingPeakKbps.coerceAtLeast(0L)}"
    }

    fun largeWorkloadCaptured(rxBytes: Long, avgRxKbps: Long, peakRxKbps: Long): Boolean {
        return rxBytes >= TELEGRAM_LARGE_WORKLOAD_MIN_RX_BYTES ||
            avgRxKbps >= TELEGRAM_LARGE_WORKLOAD_MIN_AVG_RX_KBPS ||
            peakRxKbps >= TELEGRAM_LARGE_WORKLOAD_MIN_PEAK_RX_KBPS
    }

    fun sustainedDownloadVerdict(
        earlyWorkloadLevel: String,
        earlyAvgRxKbps: Long,
        earlyNonZeroPercent: Int,
        lateWorkloadLevel: String,
        lateAvgRxKbps: Long,
        earlyNetworkProfile: String,
        lateNetworkProfile: String,
    ): String {
        val sameTransport = sameStableTransport(earlyNetworkProfile, lateNetworkProfile)
        // A transport change wins over every throughput check. The more specific label is used
        // only when the late window also went idle.
        if (!sameTransport && lateWorkloadLevel == "idle-or-small-window-not-authoritative") {
            return "telegram-download-network-changed-after-fast-start-repeat-on-stable-network"
        }
        if (!sameTransport) return "telegram-download-network-changed-during-proof"
        // Only this exact level string lets the early window count as a large download.
        if (earlyWorkloadLevel != "large-download-window-captured") {
            return "telegram-download-large-workload-not-captured"
        }

        // Percentage drop from the early to the late average throughput.
        val dropPercent = if (earlyAvgRxKbps <= 0L) {
            100L
        } else {
            (earlyAvgRxKbps - lateAvgRxKbps).coerceAtLeast(0L) * 100L / earlyAvgRxKbps
        }
        // The late window affects steadiness only through dropPercent, not through its level
        // string.
        val steady = earlyAvgRxKbps >= TELEGRAM_SUSTAINED_MIN_AVG_RX_KBPS &&
            earlyNonZeroPercent >= TELEGRAM_SUSTAINED_MIN_NON_ZERO_PERCENT &&
            dropPercent < TELEGRAM_SUSTAINED_MAX_IDLE_DROP_PERCENT
        // When not steady, an idle late window takes precedence over the drop label, even if
        // dropPercent is 80 or more.
        return when {
            steady -> "telegram-download-sustained-ready"
            lateWorkloadLevel == "idle-or-small-window-not-authoritative" ->
                "telegram-download-fast-start-then-idle-or-paused"
            dropPercent >= TELEGRAM_SUSTAINED_MAX_IDLE_DROP_PERCENT ->
                "telegram-download-fast-start-then-throughput-drop"
            else -> "telegram-download-throughput-needs-longer-proof"
        }
    }

    fun stableTransportKey(networkProfile: String): String {
        // Splits on commas and then on the first colon, so "a:b:c" gives key a and value "b:c".
        // Tokens without a colon get a blank key and are dropped, and toMap keeps the last value
        // for a repeated key.
        val tokens = networkProfile.split(',').mapNotNull { token ->
            val key = token.substringBefore(':', missingDelimiterValue = "").trim()
            val value = token.substringAfter(':', missingDelimiterValue = "").trim()
            if (key.isBlank()) null else key to value
        }.toMap()
        // Only these four keys count; missing or blank ones become "unknown". For example,
        // "transport:wifi, validated:true,foo:bar" becomes
        // "transport:wifi,validated:true,notMetered:unknown,notVpn:unknown".
        val transport = tokens["transport"].orEmpty().ifBlank { "unknown" }
        val validated = tokens["validated"].orEmpty().ifBlank { "unknown" }
        val notMetered = tokens["notMetered"].orEmpty().ifBlank { "unknown" }
        val notVpn = tokens["notVpn"].orEmpty().ifBlank { "unknown" }
        return "transport:$transport,validated:$validated,notMetered:$notMetered,notVpn:$notVpn"
    }

    /**
     * Profiles that differ only in ignored keys, or that both lack a key, compare as the same
     * transport.
     */
    fun sameStableTransport(earlyNetworkProfile: String, lateNetworkProfile: String): Boolean =
        stableTransportKey(earlyNetworkProfile) == stableTransportKey(lateNetworkProfile)

    /**
     * Builds one space-separated line, and the overrides are read at call time.
     */
    fun diagnostics(): String = buildString {
        append("streamingMediaProfile version=$VERSION ")
        append("policy=$POLICY ")
        append("stableTransportProofPolicy=$STABLE_TRANSPORT_PROOF_POLICY ")
        append("networkPolicy=wifi-and-mobile-evidence-separated ")
        append("networkChangeInvalidatesSustainedProof=$NETWORK_CHANGE_INVALIDATES_SUSTAINED_PROOF ")
        append("telegramPackages=${telegramPackages.size} ")
        // With a domain override, this counts the mapped override entries, duplicates included.
        append("telegramDomains=${telegramProxyDomains.size} ")
        // Lists the ranges themselves joined with "+", not their count.
        append("telegramIpRanges=${telegramProxyIpRanges.joinToString("+")} ")
        append("naiveLargeTransferConcurrency=$NAIVE_LARGE_TRANSFER_CONCURRENCY ")
        append("telegramWindowMs=$TELEGRAM_APP_LIVE_WINDOW_MS ")
        append("speedBytesLimit=$TELEGRAM_SPEED_BYTES_LIMIT ")
        append("streamingMinRxBytes=$TELEGRAM_STREAMING_MIN_RX_BYTES ")
        append("streamingMinAvgKbps=$TELEGRAM_STREAMING_MIN_AVG_RX_KBPS ")
        append("streamingMaxZeroPct=$TELEGRAM_MAX_ZERO_SAMPLE_PERCENT ")
        append("streamingMaxZeroStreak=$TELEGRAM_MAX_ZERO_SAMPLE_STREAK ")
        append("sustainedMinAvgKbps=$TELEGRAM_SUSTAINED_MIN_AVG_RX_KBPS ")
        append("sustainedMinNonZeroPct=$TELEGRAM_SUSTAINED_MIN_NON_ZERO_PERCENT")
    }
}
