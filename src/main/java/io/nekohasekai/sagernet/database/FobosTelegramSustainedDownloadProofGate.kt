/*
 * Decides whether recorded Telegram download evidence counts as proof, and what to do next.
 * evaluate reduces the early and late network profiles to stable-transport keys, compares them,
 * checks the download verdict and the app-speed flag, then returns a Snapshot. describe() turns
 * the Snapshot into one space-separated key=value line. diagnostics gives a fixed policy line
 * without any inputs. No state is kept between calls, and the constants are only echoed into both
 * outputs.
 */
package io.nekohasekai.sagernet.database

object FobosTelegramSustainedDownloadProofGate {
    const val VERSION = "0.3.126"
    const val POLICY = "stable-transport-sustained-download-proof-gate"
    const val STABLE_TRANSPORT_REQUIRED = true
    const val NETWORK_CHANGE_INVALIDATES_PROOF = true
    const val RUNTIME_MUTATION_ALLOWED = false
    const val AUTO_ROUTE_REWRITE_ALLOWED = false

    /**
     * Result of one evaluate call; proofGateReady is always true when built there.
     */
    data class Snapshot(
        val proofGateReady: Boolean,
        val proofReady: Boolean,
        val proofInvalidatedByNetworkChange: Boolean,
        val stableTransportRequired: Boolean,
        val earlyNetworkKey: String,
        val lateNetworkKey: String,
        val sustainedDownloadVerdict: String,
        val bestStreamingVerdict: String,
        val appSpeedAuthoritative: Boolean,
        val nextAction: String,
    ) {
        /**
         * Only the two network keys go through sanitize, so spaces in them cannot split key=value
         * tokens; verdicts and nextAction are inserted unchanged.
         */
        fun describe(): String =
            "telegramSustainedDownloadProofGate " +
                "version=$VERSION policy=$POLICY proofGateReady=$proofGateReady " +
                "proofReady=$proofReady proofInvalidatedByNetworkChange=$proofInvalidatedByNetworkChange " +
                "stableTransportRequired=$stableTransportRequired runtimeMutationAllowed=$RUNTIME_MUTATION_ALLOWED " +
                "autoRouteRewriteAllowed=$AUTO_ROUTE_REWRITE_ALLOWED earlyNetworkKey=${sanitize(earlyNetworkKey)} " +
                "lateNetworkKey=${sanitize(lateNetworkKey)} " +
                "sustainedDownloadVerdict=$sustainedDownloadVerdict " +
                "bestStreamingVerdict=$bestStreamingVerdict " +
                "appSpeedAuthoritative=$appSpeedAuthoritative nextAction=$nextAction"
    }

    fun evaluate(
        earlyNetworkProfile: String,
        lateNetworkProfile: String,
        sustainedDownloadVerdict: String,
        bestStreamingVerdict: String,
        appSpeedAuthoritative: Boolean,
    ): Snapshot {
        val earlyKey = FobosStreamingMediaProfile.stableTransportKey(earlyNetworkProfile)
        val lateKey = FobosStreamingMediaProfile.stableTransportKey(lateNetworkProfile)
        // Keys are compared rather than raw profiles, so two profile strings that map to the same
        // key count as one network.
        val stable = earlyKey == lateKey
        val invalidated = !stable
        // All three conditions must hold; for example, equal keys and an authoritative app speed
        // with verdict "telegram-download-fast-start-then-throughput-drop" still give false.
        val proofReady = stable &&
            appSpeedAuthoritative &&
            sustainedDownloadVerdict == "telegram-download-sustained-ready"

        // Branch order matters: a network change overrides every verdict, and the app-speed
        // branches are reached only after the named download verdicts and proofReady fail. For
        // example, stable keys with appSpeedAuthoritative false and any other verdict fall through
        // to the final branch.
        val nextAction = when {
            invalidated ->
                "repeat-rec-on-one-stable-network-wifi-only-or-cellular-only-before-route-retune"
            sustainedDownloadVerdict == "telegram-download-fast-start-then-idle-or-paused" ->
                "repeat-with-one-continuous-telegram-file-download-and-watch-if-app-pauses-after-buffer"
            sustainedDownloadVerdict == "telegram-download-fast-start-then-throughput-drop" ->
                "review-sustained-download-stalls-before-changing-global-routing"
            proofReady ->
                "telegram-sustained-download-proof-ready-no-route-retune-needed"
            appSpeedAuthoritative && bestStreamingVerdict == "telegram-streaming-ready" ->
                "streaming-ready-but-sustained-proof-incomplete-review-cdn-or-server-throttle"
            appSpeedAuthoritative ->
                "review-telegram-streaming-stalls-and-large-transfer-throughput"
            else ->
                "run-rec-while-telegram-android-download-is-already-active"
        }

        return Snapshot(
            proofGateReady = true,
            proofReady = proofReady,
            proofInvalidatedByNetworkChange = invalidated,
            stableTransportRequired = STABLE_TRANSPORT_REQUIRED,
            earlyNetworkKey = earlyKey,
            lateNetworkKey = lateKey,
            sustainedDownloadVerdict = sustainedDownloadVerdict,
            bestStreamingVerdict = bestStreamingVerdict,
            appSpeedAuthoritative = appSpeedAuthoritative,
            nextAction = nextAction,
        )
    }

    /**
     * Static text that never calls evaluate, so proofReady is reported as a placeholder rather
     * than a boolean.
     */
    fun diagnostics(): String =
        "telegramSustainedDownloadProofGate version=$VERSION policy=$POLICY " +
            "proofGateReady=true proofReady=requires-live-recorder-evidence " +
            "stableTransportRequired=$STABLE_TRANSPORT_REQUIRED " +
            "networkChangeInvalidatesProof=$NETWORK_CHANGE_INVALIDATES_PROOF " +
            "runtimeMutationAllowed=$RUNTIME_MUTATION_ALLOWED autoRouteRewriteAllowed=$AUTO_ROUTE_REWRITE_ALLOWED " +
            "requiredEvidence=early-and-late-telegram-recorder-same-stable-transport " +
            "nextAction=classify-sustained-download-before-route-retune"

    /**
     * Only the ASCII space character is replaced; tabs, '=' and other characters pass through
     * unchanged.
     */
    private fun sanitize(value: String): String =
        value.replace(' ', '_')
}
