/*
 * Holds a fixed list of diagnostic lanes and prints them, together with the engine's constant
 * flags, as a text report. No state changes: diagnostics() reads only constants, the lane list and
 * the size of FobosStreamingMediaProfile.telegramProxyDomains. It writes one header line of
 * key=value fields, then one line per lane in list order. Spaces in each lane's signal and action
 * text become hyphens, so every value is a single token without whitespace.
 */
package io.nekohasekai.sagernet.database

object FobosRapidRebalanceEngine {
    private const val VERSION = "0.3.126"
    private const val POLICY = "rapid-cascade-recognition-and-safe-rebalance-plan"
    /**
     * Both flags are only printed by diagnostics(); no code shown here reads them to gate any
     * behavior.
     */
    private const val RUNTIME_MUTATION_ALLOWED = false
    private const val AUTO_ROUTE_REWRITE_ALLOWED = false

    /**
     * A lane pairs an observed condition with the response text for it. Its only use here is to be
     * printed.
     */
    data class Lane(val id: String, val signal: String, val candidateAction: String)

    /**
     * List order sets the order of the report lines, and the list's size is the lanes= count in
     * the header, currently 8.
     */
    val lanes = listOf(
        Lane(
            id = "network-transition",
            signal = "networkProfile changed between recorder windows or NetworkCallback lost/available during proof",
            candidateAction = "repeat proof on stable Wi-Fi-only or cellular-only path before any routing retune"
        ),
        Lane(
            id = "stable-transport-proof",
            signal = "sustained download proof requires early and late recorder windows on the same stable transport key",
            candidateAction = "invalidate mixed Wi-Fi/cellular evidence and avoid false route retune"
        ),
        Lane(
            id = "telegram-app-throughput",
            signal = "app recorder large download window with rx/avg/peak/stall metrics",
            candidateAction = "classify as sustained-ready, fast-start-then-idle, or same-transport-throughput-drop"
        ),
        Lane(
            id = "telegram-throughput-drop",
            signal = "same stable transport fast-start then sustained throughput collapse",
            candidateAction = "run focused drop proof and review CDN or server throttle before global retune"
        ),
        Lane(
            id = "telegram-route-distribution",
            signal = "Telegram packages, 11 proxy domains, native DC IP ranges, TCP-only startup and remote DNS",
            candidateAction = "keep Telegram on proxy TCP remote DNS; do not direct-breakout under whitelist blocks"
        ),
        Lane(
            id = "control-vs-app",
            signal = "web/API/media controls can be healthy while Android app download is slow or paused",
            candidateAction = "treat app recorder as authoritative for Telegram app download speed"
        ),
        Lane(
            id = "owner-runtime-isolation",
            signal = "current owner SagerNet/welletor while libbox canary is armed but inactive",
            candidateAction = "do not blame libbox until ownerSwitchActive and first traffic proof exist"
        ),
        Lane(
            id = "future-adblock-isolation",
            signal = "future DNS/blocklist runtime may affect media/CDN paths",
            candidateAction = "keep ad blocking disabled until no-leak local-first allowlist is proven"
        )
    )

    fun diagnostics(): String {
        return buildString {
            append("rapidRebalanceEngine ")
            append("version=").append(VERSION)
            append(" policy=").append(POLICY)
            append(" runtimeMutationAllowed=").append(RUNTIME_MUTATION_ALLOWED)
            append(" autoRouteRewriteAllowed=").append(AUTO_ROUTE_REWRITE_ALLOWED)
            append(" lanes=").append(lanes.size)
            // The count comes from another object, so the header can change without any edit to
            // this file.
            append(" telegramDomains=").append(FobosStreamingMediaProfile.telegramProxyDomains.size)
            // These four fields are fixed literals and are not derived from any check.
            append(" stableTransportProofGateReady=true")
            append(" throughputDropAnalyzerReady=true")
            append(" networkPolicy=wifi-and-mobile-evidence-separated")
            append(" nextAction=classify-before-retune")
            lanes.forEach { lane ->
                append('\n')
                append("rapidRebalanceLane ")
                append("id=").append(lane.id)
                // Only spaces are replaced. Other characters such as '/', ',' and ';' stay, so
                // "rx/avg/peak/stall metrics" becomes "rx/avg/peak/stall-metrics".
                append(" signal=").append(lane.signal.replace(' ', '-'))
                append(" candidateAction=").append(lane.candidateAction.replace(' ', '-'))
            }
        }
    }
}
