package io.nekohasekai.sagernet.utils

import android.net.Network
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosAdaptiveRouteStore
import io.nekohasekai.sagernet.database.FobosRoutingDefaults

/**
 * Layered network diagnostics. Each matrix returns one report string and appends user-facing
 * problems to the caller's findings list.
 */
object FobosLayeredProbe {

    private enum class LocalTunnelMode(val label: String) {
        SOCKS("socks"),
        HTTP("http"),
    }

    /**
     * Average successful tunnel connect time above which a target is reported as slow (strictly
     * greater than).
     */
    private const val ISSUE_LATENCY_MS = 900L
    /**
     * A successful hy2 probe at or under this is OK. Above it the verdict says SLOW, but a finding
     * is added only past VIDEO_SLOW_MS, so 5000 ms gives a SLOW verdict with no finding.
     */
    private const val VIDEO_DEGRADED_MS = 4000L
    private const val VIDEO_SLOW_MS = 6000L

    /**
     * Checks whether the hy2 (UDP/QUIC) video transport carries on this network. The googlevideo
     * probe is graded against a naive TLS baseline through the SAME tunnel so a tunnel outage is
     * not misread as a video failure.
     */
    private fun videoPathMatrix(
        activeNetwork: Network?,
        findings: MutableList<String>,
    ): String {
        val profile = telegramNetworkProfile(activeNetwork)

        // Baseline first: if this fails too, the tunnel itself is down and hy2 isn't to blame.
        val baseline = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, "www.gstatic.com", "www.gstatic.com", "/generate_204", 16 * 1024)
        // Both probes always run and are both observed, even when the baseline has already failed.
        val hy2 = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, "redirector.googlevideo.com", "redirector.googlevideo.com", "/", 32 * 1024)
        observeTimed("video-naive-baseline", "www.gstatic.com", baseline, "video-path")
        observeTimed("video-hy2", "redirector.googlevideo.com", hy2, "video-path")

        val verdict = when {
            !baseline.ok -> "tunnel-down: even the naive baseline failed (not a video-specific issue)"
            hy2.ok && hy2.elapsedMs <= VIDEO_DEGRADED_MS -> "hy2-video-OK (QUIC carries on $profile)"
            hy2.ok -> "hy2-video-SLOW (${hy2.elapsedMs}ms — degraded but reachable)"
            else -> "hy2-video-BLOCKED ($profile likely throttles/blocks the hy2 UDP/QUIC -> video hangs; needs a TCP-disguised UDP carrier like VLESS+XUDP)"
        }
        // A failed baseline adds no finding; the verdict alone reports the tunnel as down.
        if (baseline.ok && !hy2.ok) {
            findings.add("Video path: hy2 (googlevideo over QUIC) FAILED on $profile while naive baseline is OK -> this network blocks the hy2 UDP. hy2Probe=${hy2.detail}")
        } else if (baseline.ok && hy2.ok && hy2.elapsedMs > VIDEO_SLOW_MS) {
            findings.add("Video path: hy2 reachable but very slow on $profile (${hy2.elapsedMs}ms).")
        }

        return "video-path transport=$profile route=googlevideo.com->hy2video verdict=$verdict naiveBaseline[gstatic]=${baseline.detail} hy2Probe[googlevideo]=${hy2.detail}"
    }

    /**
     * For each candidate host, compares a DIRECT fetch over [activeNetwork] against a PROXY fetch
     * through the running service and feeds differences into FobosAdaptiveRouteStore under this
     * network's key:
     *  - direct fails, proxy works: force-proxy (a TLS/cert error on the direct path is reported as
     *    operator cert substitution).
     *  - direct works, proxy gets HTTP 403/451: force-direct, only for hosts that pass directEligible.
     *  - both work: a previously learned override for the host is cleared.
     *  - anything else is inconclusive and changes nothing.
     * @return a summary line plus one verdict line per host.
     */
    private fun adaptiveRouteLearnMatrix(
        activeNetwork: Network?,
        findings: MutableList<String>,
    ): String {
        val profile = telegramNetworkProfile(activeNetwork)
        val cacheKey = adaptiveNetworkKey(activeNetwork)
        // Verdicts learned below are stored for this network.
        FobosAdaptiveRouteStore.currentNetworkKey = cacheKey
        val certFailure = Regex("SSLHandshake|CertPath|certificate|TrustAnchor|SSLException|handshake|self.signed|unable to find", RegexOption.IGNORE_CASE)
        // HTTP 403/451 markers in a failed probe detail; only checked on the PROXY path.
        val cfBlock = Regex("http='HTTP/[0-9.]+ (403|451)\\b", RegexOption.IGNORE_CASE)

        // Whether a host may be moved onto the DIRECT (local-breakout) path: the RU ccTLDs, or a host
        // equal to or under an entry of FobosRoutingDefaults.directDomains.
        fun directEligible(host: String): Boolean {
            // The bare "ru" label counts as eligible too.
            if (host == "ru" || host.endsWith(".ru") || host.endsWith(".su") || host.endsWith(".xn--p1ai")) return true
            return FobosRoutingDefaults.directDomains.any { entry ->
                val core = entry.removePrefix("domain:")
                // Matches on a label boundary: with entry "domain:example.com", "a.example.com"
                // matches but "notexample.com" does not.
                host == core || host.endsWith(".$core")
            }
        }

        // Only direct-ru and site targets that have a path. They come before candidateHosts, so
        // take(40) trims learned candidates first.
        val directGlossary = targets.filter { it.group == "direct-ru" || it.group == "site" }
            .filter { it.path != null }.map { it.host }
        val hosts = (directGlossary + FobosAdaptiveRouteStore.candidateHosts).distinct().take(40)
        val fedForce = mutableListOf<String>()
        val fedDirect = mutableListOf<String>()
        val cleared = mutableListOf<String>()
        val perHost = mutableListOf<String>()
        hosts.forEach { host ->
            val directProbe = probeDirectTlsGet(activeNetwork, host, "/", 16 * 1024, 3000)
            observeTimed("adaptive-direct", host, directProbe, "adaptive-route")
            // The proxy path can only be tested while the service is running.
            val proxyProbe = if (SagerNet.started) {
                probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, host, host, "/", 16 * 1024)
            } else null
            // A cert-looking error changes only the wording of the verdict and finding. The host
            // is recorded as force-proxy either way.
            val certFailDirect = !directProbe.ok && certFailure.containsMatchIn(directProbe.detail)
            // This is true only when the proxy probe failed, so it never overlaps the both-ok
            // branch below.
            val cfOnProxy = proxyProbe != null && !proxyProbe.ok && cfBlock.containsMatchIn(proxyProbe.detail)
            val verdict: String
            when {
                // Branch order matters: force-proxy is checked before the CF branches, and only
                // the first matching branch applies.
                proxyProbe == null ->
                    verdict = "no-decision (VPN off — connect to compare direct vs proxy)"
                !directProbe.ok && proxyProbe.ok -> {
                    FobosAdaptiveRouteStore.recordProxy(host, cacheKey)
                    fedForce.add(host)
                    verdict = if (certFailDirect) "FORCE-PROXY (operator cert substitution, proxy ok)" else "FORCE-PROXY (direct blocked, proxy ok)"
                    findings.add("Adaptive route on $profile: $host blocked DIRECT${if (certFailDirect) " (operator cert substitution)" else ""} but works via PROXY -> auto force-proxy. direct=${directProbe.detail}")
                }
                directProbe.ok && cfOnProxy && directEligible(host) -> {
                    // The proxy egress is CF-blocked while the direct path works; directEligible gates
                    // this so a non-eligible host is never forced direct.
                    FobosAdaptiveRouteStore.recordDirect(host, cacheKey)
                    fedDirect.add(host)
                    verdict = "FORCE-DIRECT (proxy egress CF 403/451, direct ok, .ru-eligible -> local breakout)"
                    findings.add("Adaptive route on $profile: $host blocked via PROXY (datacenter-IP CF block) but works DIRECT -> auto local-breakout. tunnel=${proxyProbe.detail}")
                }
                // Non-eligible hosts blocked on the proxy stay on the proxy, and nothing is
                // recorded.
                directProbe.ok && cfOnProxy ->
                    verdict = "proxy-blocked-but-NOT-force-direct (non-.ru: keeping on proxy to avoid real-IP leak)"
                directProbe.ok && proxyProbe.ok -> {
                    // Both paths work: clear a previously learned override for this host, if any;
                    // hosts without one are left untouched.
                    if (host in FobosAdaptiveRouteStore.learnedProxyHosts || host in FobosAdaptiveRouteStore.learnedDirectHosts) {
                        FobosAdaptiveRouteStore.recordNeutral(host, cacheKey)
                        cleared.add(host)
                    }
                    verdict = "neutral (both paths ok)"
                }
                else ->
                    verdict = "inconclusive (direct=${directProbe.ok} proxy=${proxyProbe.ok} — no override change)"
            }
            perHost.add("adaptive host=$host verdict=$verdict direct=${directProbe.detail}${if (proxyProbe == null) " tunnel=skipped-vpn-off" else " tunnel=${proxyProbe.detail}"}")
        }
        val summary = "adaptive-route-learn transport=$profile probed=${hosts.size}" +
            " newForceProxy=${if (fedForce.isEmpty()) "none" else fedForce.joinToString(",")}" +
            " newForceDirect=${if (fedDirect.isEmpty()) "none" else fedDirect.joinToString(",")}" +
            " cleared=${if (cleared.isEmpty()) "none" else cleared.joinToString(",")}" +
            " | ${FobosAdaptiveRouteStore.diagnostics()}"
        // The summary comes first, followed by one line per probed host in probe order.
        return (listOf(summary) + perHost).joinToString("\n")
    }

    private fun domainDnsMatrix(activeNetwork: Network?, target: Target, findings: MutableList<String>): String {
        // Without an underlying network nothing is queried or observed.
        val network = activeNetwork ?: return "domain-matrix host=${target.host} status=skipped reason=underlyingNetwork=none"
        val android = androidDns(network, target.host)
        val remoteA = remoteDns(network, target.host, 1)
        // Query type 1 is A and 28 is AAAA. Under the UseIPv4 strategy the AAAA query is never
        // sent.
        val strictIpv4 = DataStore.remoteDnsQueryStrategy == "UseIPv4"
        val remoteAAAA = if (strictIpv4) null else remoteDns(network, target.host, 28)
        // Tunneled and fallback lookups need the running service; otherwise they stay null and the
        // report shows them as skipped.
        val tunneledA = if (SagerNet.started) tunneledRemoteDns(target.host, 1) else null
        val fallbackA = if (SagerNet.started) tunneledFallbackDns(target.host, 1) else null
        observeDns("dns-android", target.host, android, "layered-domain-dns")
        observeDns("dns-remote-direct", target.host, remoteA, "layered-domain-dns")
        if (tunneledA != null) observeDns("dns-tunneled", target.host, tunneledA, "layered-domain-dns")
        if (fallbackA != null) observeDns("dns-fallback", target.host, fallbackA, "layered-domain-dns")
        val expectedRoute = expectedRoute(target.host)
        // Poisoning is reported only when the tunneled lookup recovered answers; otherwise it goes
        // unreported here.
        if (android.answers.any { isPoisoned(it) }) {
            if (tunneledA != null && tunneledA.answers.isNotEmpty()) {
                findings.add("Android DNS poisoning observed for ${target.host}; tunneled runtime DNS recovered ${tunneledA.answers.take(2).joinToString(",")}.")
            }
        }
        if (target.strictDns && expectedRoute == "proxy") {
            when {
                // Checked before the plain empty-answer case, so a timeout that fallback recovered
                // is reported as recovered, not as missing.
                tunneledA != null && tunneledA.answers.isEmpty() && fallbackA != null && fallbackA.answers.isNotEmpty() ->
                    findings.add("Runtime DNS probe timed out for ${target.host}; fallback DNS recovered ${fallbackA.answers.take(2).joinToString(",")}.")
                tunneledA != null && tunneledA.answers.isEmpty() ->
                    findings.add("Protected/proxy domain has no tunneled runtime DNS answer: ${target.host}; errors=${tunneledA.errors.joinToString("|")}.")
            }
        }
        when {
            target.strictDns && remoteA.errors.isNotEmpty() && remoteA.answers.isEmpty() && tunneledA != null && tunneledA.answers.isNotEmpty() ->
                findings.add("Direct runtime DNS is blocked or unstable for ${target.host}, tunneled runtime DNS is OK.")
            // All three paths must give nothing, and a null (service stopped) counts as nothing.
            target.strictDns && expectedRoute == "proxy" && remoteA.errors.isNotEmpty() && remoteA.answers.isEmpty() &&
                (tunneledA == null || tunneledA.answers.isEmpty()) &&
                (fallbackA == null || fallbackA.answers.isEmpty()) ->
                findings.add("Remote TCP DNS unstable for ${target.host}: ${remoteA.errors.joinToString("|")}.")
        }
        return "domain-matrix group=${target.group} host=${target.host} expected=$expectedRoute android=${dnsSummary(android)} " +
            "remoteDirectA=${dnsSummary(remoteA)} tunneledRuntimeA=${tunneledA?.let { dnsSummary(it) } ?: "skipped-service-stopped"} " +
            "fallbackA=${fallbackA?.let { dnsSummary(it) } ?: "skipped-service-stopped"} " +
            "remoteAAAA=${remoteAAAA?.let { dnsSummary(it) } ?: "skipped-ipv4-strategy"}"
    }

    private fun repeatedConnectMatrix(target: Target, findings: MutableList<String>): String {
        // Two attempts per target. One failure of the two is enough to add a failure finding
        // below.
        val socksAttempts = (1..2).map { probeSocksConnect(target.host, 443) }
        val httpAttempts = if (DataStore.requireHttp) {
            (1..2).map { probeHttpConnect(target.host, 443) }
        } else {
            emptyList()
        }
        observeSeries("connect-socks", target.host, socksAttempts, "layered-connect")
        if (httpAttempts.isNotEmpty()) observeSeries("connect-http", target.host, httpAttempts, "layered-connect")
        // Only successful attempts are averaged. For 800 ms and 1100 ms the average is 950 ms,
        // above 900, so the target is reported slow.
        val socksAverage = averageOrNull(socksAttempts.filter { it.ok }.map { it.elapsedMs })
        val httpAverage = averageOrNull(httpAttempts.filter { it.ok }.map { it.elapsedMs })
        if (socksAverage != null && socksAverage > ISSUE_LATENCY_MS) {
            findings.add("SOCKS tunnel connect is slow for ${target.host}: avg=${socksAverage.toLong()}ms.")
        }
        if (httpAverage != null && httpAverage > ISSUE_LATENCY_MS) {
            findings.add("HTTP CONNECT tunnel is slow for ${target.host}: avg=${httpAverage.toLong()}ms.")
        }
        if (socksAttempts.count { it.ok } < 2) {
            findings.add("SOCKS tunnel has failures for ${target.host}: ${summarizeTimed("socks", socksAttempts)}.")
        }
        return "connect-matrix group=${target.group} host=${target.host} ${summarizeTimed("socks", socksAttempts)} " +
            if (httpAttempts.isEmpty()) "http status=skipped reason=requireHttp=false" else summarizeTimed("http", httpAttempts)
    }

}
