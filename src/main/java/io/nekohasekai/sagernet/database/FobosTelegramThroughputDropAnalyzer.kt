/*
 * Classifies whether Telegram download throughput fell between an early and a late recorder
 * window, without touching any routes. evaluate first reduces both network profiles to stable
 * transport keys through FobosStreamingMediaProfile, then computes the drop percentage and gates
 * it on early authority, late evidence and an exact sustained-download verdict. From those it
 * derives the drop class, likely cause and next action, all packed into a Snapshot.
 * Snapshot.describe renders one key=value line, while diagnostics prints only the fixed
 * thresholds. The object holds no mutable state, so calls need no particular order.
 */
package io.nekohasekai.sagernet.database

/**
 * Telegram throughput drop analyzer.
 *
 * This layer does not mutate routes. It classifies the observed drop only when
 * recorder evidence has the same stable transport/network key across early and late windows.
 */
object FobosTelegramThroughputDropAnalyzer {
    const val VERSION = "0.3.126"
    const val POLICY = "same-stable-transport-telegram-throughput-drop-analyzer"
    /**
     * The two flags are not used in any branch here; they appear only in the describe and
     * diagnostics output.
     */
    const val RUNTIME_MUTATION_ALLOWED = false
    const val AUTO_ROUTE_REWRITE_ALLOWED = false
    /**
     * Severe is tested before review, so 90 gives severe, 75 gives moderate and 50 gives minor,
     * but only once a drop counts as observed.
     */
    const val DROP_REVIEW_THRESHOLD_PERCENT = 70
    const val DROP_SEVERE_THRESHOLD_PERCENT = 85
    const val MIN_AUTHORITATIVE_EARLY_AVG_KBPS = 8_000L
    /**
     * 1_048_576 bytes is 1 MiB; the late window also counts without it if its peak reaches 6_000
     * kbps.
     */
    const val MIN_AUTHORITATIVE_LATE_RX_BYTES = 1_048_576L

    /**
     * The network key fields hold the derived stable keys, not the raw profiles passed to
     * evaluate, and analyzerReady is always true when built by evaluate.
     */
    data class Snapshot(
        val analyzerReady: Boolean,
        val dropObserved: Boolean,
        val sameStableTransport: Boolean,
        val dropPercent: Long,
        val dropClass: String,
        val earlyAvgRxKbps: Long,
        val lateAvgRxKbps: Long,
        val earlyPeakRxKbps: Long,
        val latePeakRxKbps: Long,
        val earlyRxBytes: Long,
        val lateRxBytes: Long,
        val earlyNonZeroPercent: Int,
        val lateNonZeroPercent: Int,
        val earlyNetworkKey: String,
        val lateNetworkKey: String,
        val sustainedDownloadVerdict: String,
        val likelyCause: String,
        val nextAction: String
    ) {
        /**
         * Network keys go through sanitize so an embedded space cannot split one key=value pair
         * into two; the other string fields are written as given.
         */
        fun describe(): String =
            "telegramThroughputDropAnalyzer version=$VERSION " +
                "policy=$POLICY " +
                "analyzerReady=$analyzerReady " +
                "dropObserved=$dropObserved " +
                "sameStableTransport=$sameStableTransport " +
                "dropPercent=$dropPercent " +
                "dropClass=$dropClass " +
                "earlyAvgRxKbps=$earlyAvgRxKbps " +
                "lateAvgRxKbps=$lateAvgRxKbps " +
                "earlyPeakRxKbps=$earlyPeakRxKbps " +
                "latePeakRxKbps=$latePeakRxKbps " +
                "earlyRxBytes=$earlyRxBytes " +
                "lateRxBytes=$lateRxBytes " +
                "earlyNonZeroPct=$earlyNonZeroPercent " +
                "lateNonZeroPct=$lateNonZeroPercent " +
                "earlyNetworkKey=${sanitize(earlyNetworkKey)} " +
                "lateNetworkKey=${sanitize(lateNetworkKey)} " +
                "sustainedDownloadVerdict=$sustainedDownloadVerdict " +
                "runtimeMutationAllowed=$RUNTIME_MUTATION_ALLOWED " +
                "autoRouteRewriteAllowed=$AUTO_ROUTE_REWRITE_ALLOWED " +
                "likelyCause=$likelyCause " +
                "nextAction=$nextAction"
    }

    fun evaluate(
        earlyAvgRxKbps: Long,
        lateAvgRxKbps: Long,
        earlyPeakRxKbps: Long,
        latePeakRxKbps: Long,
        earlyRxBytes: Long,
        lateRxBytes: Long,
        earlyNonZeroPercent: Int,
        lateNonZeroPercent: Int,
        earlyNetworkProfile: String,
        lateNetworkProfile: String,
        sustainedDownloadVerdict: String,
        bestStreamingVerdict: String,
        appSpeedAuthoritative: Boolean
    ): Snapshot {
        val earlyKey = FobosStreamingMediaProfile.stableTransportKey(earlyNetworkProfile)
        val lateKey = FobosStreamingMediaProfile.stableTransportKey(lateNetworkProfile)
        // Plain string equality, so any difference in the derived keys invalidates the whole
        // comparison.
        val sameStable = earlyKey == lateKey
        // Integer math truncates: early 10_000 and late 2_500 give 7_500 * 100 / 10_000 = 75. A
        // late average above the early one yields 0, and a non-positive early average yields 100
        // without dividing.
        val percent = if (earlyAvgRxKbps <= 0L) 100L else {
            (earlyAvgRxKbps - lateAvgRxKbps).coerceAtLeast(0L) * 100L / earlyAvgRxKbps
        }
        // Early data counts only with app speed flagged authoritative, at least 8_000 kbps average
        // and at least 55 percent non-zero samples.
        val earlyAuthoritative =
            appSpeedAuthoritative &&
                earlyAvgRxKbps >= MIN_AUTHORITATIVE_EARLY_AVG_KBPS &&
                earlyNonZeroPercent >= 55
        // The late window counts only if it carried enough bytes or reached a meaningful peak.
        val lateEvidence =
            lateRxBytes >= MIN_AUTHORITATIVE_LATE_RX_BYTES ||
                latePeakRxKbps >= 6_000L
        // The verdict must match this exact string; any other text leaves the drop unobserved.
        val observed =
            sameStable &&
                earlyAuthoritative &&
                lateEvidence &&
                sustainedDownloadVerdict == "telegram-download-fast-start-then-throughput-drop"
        val dropClass =
            when {
                // A network change wins over everything, and the percent thresholds are reached
                // only when observed, so a 95 percent drop without evidence is still not-observed.
                !sameStable -> "invalidated-by-network-change"
                !observed -> "not-observed"
                percent >= DROP_SEVERE_THRESHOLD_PERCENT -> "severe-sustained-drop"
                percent >= DROP_REVIEW_THRESHOLD_PERCENT -> "moderate-sustained-drop"
                else -> "minor-drop"
            }
        val likelyCause =
            when {
                !sameStable -> "mixed-transport-proof"
                // Low late coverage is checked before the streaming verdict, so it decides the
                // cause when both hold.
                observed && lateNonZeroPercent < 55 -> "telegram-app-cdn-pacing-or-stalls"
                observed && bestStreamingVerdict == "telegram-streaming-ready" ->
                    "post-buffer-throughput-pacing-not-tunnel-startup"
                observed -> "same-transport-sustained-throughput-collapse"
                else -> "not-enough-drop-evidence"
            }
        val action =
            when {
                !sameStable -> "repeat-rec-on-one-stable-network-before-telegram-drop-review"
                observed -> "run-telegram-drop-focused-proof-and-review-cdn-or-server-throttle-before-global-retune"
                // Reached only on a stable transport without an observed drop.
                appSpeedAuthoritative -> "keep-current-telegram-route-and-collect-one-more-sustained-window"
                else -> "run-rec-while-telegram-download-is-active"
            }
        return Snapshot(
            analyzerReady = true,
            dropObserved = observed,
            sameStableTransport = sameStable,
            dropPercent = percent,
            dropClass = dropClass,
            earlyAvgRxKbps = earlyAvgRxKbps,
            lateAvgRxKbps = lateAvgRxKbps,
            earlyPeakRxKbps = earlyPeakRxKbps,
            latePeakRxKbps = latePeakRxKbps,
            earlyRxBytes = earlyRxBytes,
            lateRxBytes = lateRxBytes,
            earlyNonZeroPercent = earlyNonZeroPercent,
            lateNonZeroPercent = lateNonZeroPercent,
            earlyNetworkKey = earlyKey,
            lateNetworkKey = lateKey,
            sustainedDownloadVerdict = sustainedDownloadVerdict,
            likelyCause = likelyCause,
            nextAction = action
        )
    }

    /**
     * Takes no input and reports the static configuration rather than any measurement.
     */
    fun diagnostics(): String =
        "telegramThroughputDropAnalyzer " +
            "version=$VERSION " +
            "policy=$POLICY " +
            "analyzerReady=true " +
            "dropObserved=requires-early-and-late-live-recorder-evidence " +
            "dropReviewThresholdPct=$DROP_REVIEW_THRESHOLD_PERCENT " +
            "dropSevereThresholdPct=$DROP_SEVERE_THRESHOLD_PERCENT " +
            "minEarlyAvgKbps=$MIN_AUTHORITATIVE_EARLY_AVG_KBPS " +
            "runtimeMutationAllowed=$RUNTIME_MUTATION_ALLOWED " +
            "autoRouteRewriteAllowed=$AUTO_ROUTE_REWRITE_ALLOWED " +
            "nextAction=classify-same-transport-fast-start-throughput-drop"

    /**
     * Only the space character is replaced; tabs and other whitespace pass through unchanged.
     */
    private fun sanitize(value: String): String = value.replace(' ', '_')
}
