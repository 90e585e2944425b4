package io.nekohasekai.sagernet.utils

import android.net.Network
import io.nekohasekai.sagernet.database.FobosBestIpCdnBrain
import io.nekohasekai.sagernet.database.FobosFallbackSensitiveRoutePolicy

object FobosLayeredProbe {
    private enum class LocalTunnelMode(val label: String) {
        SOCKS("socks"),
        HTTP("http")
    }

    /**
     * Resolve the host once through Android DNS and once through the tunneled fallback DNS,
     * and report fallback failures or many CDN candidates as findings.
     */
    fun dnsAnswerRepeatMatrix(
        network: Network?,
        target: Target,
        findings: MutableList<String>
    ): String {
        // Without an underlying network neither lookup runs, so no findings are added for this
        // target.
        if (network == null) {
            return "dns-repeat group=${target.group} host=${target.host} status=skipped reason=underlyingNetwork=none"
        }
        val android = (1..1).map { androidDns(network, target.host) }
        val fallback = (1..1).map { tunneledFallbackDns(target.host, 1) }
        android.forEach { observeDns("dns-repeat-android", target.host, it, "layered-dns-repeat") }
        fallback.forEach { observeDns("dns-repeat-fallback", target.host, it, "layered-dns-repeat") }

        // Poisoned answers are dropped before deduplication, so they count toward neither the
        // summary nor the many-candidates threshold.
        val androidIps = android.flatMap { it.answers }.filterNot { isPoisoned(it) }.distinct()
        val fallbackIps = fallback.flatMap { it.answers }.filterNot { isPoisoned(it) }.distinct()
        val fallbackFailures = fallback.count {
            it.answers.isEmpty() || it.errors.isNotEmpty()
        }
        // Each side does a single lookup, so one empty or erroring fallback answer is enough to
        // add this finding.
        if (fallbackFailures == fallback.size) {
            findings.add(
                "Fallback DNS failed repeatedly for ${target.host}; payload tests may depend on stale or Android DNS."
            )
        }
        // Four or more distinct unpoisoned fallback addresses trigger this; only the first four
        // are listed.
        if (fallbackIps.size >= 4) {
            findings.add(
                "Fallback DNS returns many CDN candidates for ${target.host}: " +
                    fallbackIps.take(4).joinToString(",") +
                    "; payload variance can be CDN-endpoint related."
            )
        }
        return "dns-repeat group=${target.group} host=${target.host} " +
            "android=${dnsRepeatSummary(android)} fallback=${dnsRepeatSummary(fallback)}"
    }

    fun payloadVariantSoakMatrix(
        network: Network?,
        target: Target,
        findings: MutableList<String>
    ): List<String> {
        // Without a path no variant is probed and no findings are added. The burst matrix uses "/"
        // instead.
        val path = target.path ?: return emptyList()
        val bytesLimit = target.bytesLimit
        val candidates = mutableListOf<Triple<String, String, () -> TimedProbe>>()
        val stabilizedIp = stabilizedConnectHost(target)
        // Variants are added in a fixed order: stabilized, domain, fallback IP, Android IP. The
        // linked map keeps that order in the returned summaries.
        if (target.fallbackSensitive && stabilizedIp != target.host) {
            candidates += Triple(
                "socks-stabilized",
                stabilizedIp
            ) {
                probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, stabilizedIp, path, bytesLimit)
            }
        }
        candidates += Triple("socks-domain", target.host) { probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, target.host, path, bytesLimit) }

        val oldPinnedIp = fallbackSensitiveIpv4(target)
        // An IP equal to an address already probed is skipped, so no address is probed twice under
        // different labels.
        if (oldPinnedIp != null && oldPinnedIp != stabilizedIp) candidates += Triple(
            "socks-fallback-ip",
            oldPinnedIp
        ) {
            probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, oldPinnedIp, path, bytesLimit)
        }

        // The Android lookup runs here, before any probe, rather than inside the lambda. A null
        // network leaves out the Android-IP variant.
        val androidIp = network?.let {
            firstUsableIpv4(androidDns(it, target.host).answers)
        }
        if (androidIp != null && androidIp != oldPinnedIp && androidIp != stabilizedIp) candidates += Triple(
            "socks-android-ip",
            androidIp
        ) {
            probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, androidIp, path, bytesLimit)
        }

        val resultsByVariant = linkedMapOf<String, List<TimedProbe>>()
        candidates.forEach { (variant, connectHost, operation) ->
            val iterations = if (variant == "socks-domain") 2 else 1
            val results = (1..iterations).map { operation() }
            resultsByVariant[variant] = results
            observeSeries("payload-soak", "${target.host}:$variant", results, "layered-payload-soak")
            results.forEach { observeFallbackSensitivePayloadCandidate(target, variant, connectHost, it, "payload-soak") }
        }

        addPayloadVariantFindings(target, resultsByVariant, findings)
        return resultsByVariant.map { (variant, results) ->
            payloadVariantSummary(
                "payload-soak group=${target.group} host=${target.host} variant=$variant",
                results
            )
        }
    }

    fun payloadBurstMatrix(
        target: Target,
        findings: MutableList<String>
    ): String {
        val path = target.path ?: "/"
        val connectHost = stabilizedConnectHost(target)
        val variant = stabilizedVariantLabel(target, connectHost)
        val results = mutableListOf<TimedProbe>()
        var failures = 0
        while (results.size < 4) {
            val probe = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, connectHost, path, target.bytesLimit)
            results += probe
            observeTimed("payload-burst", "${target.host}:$variant", probe, "layered-payload-burst")
            observeFallbackSensitivePayloadCandidate(target, variant, connectHost, probe, "payload-burst")
            // Failures are recounted over all results, not just consecutive ones. For example,
            // fail, ok, fail stops at three requests with failures=2.
            failures = results.count { !it.ok }
            // Stop after two failed requests; otherwise send at most four requests.
            if (failures >= 2) break
        }
        val oks = results.filter { it.ok }
        // Slowness is judged only among successful probes, with a threshold above 2500 ms.
        val slow = oks.count { it.elapsedMs > 2500 }
        if (failures > 0) {
            // A single fallback retry happens only for fallback-sensitive targets that have a
            // fallback IPv4; otherwise the list is empty.
            val fallbackIp = if (target.fallbackSensitive) fallbackSensitiveIpv4(target) else null
            val fallbackResults = fallbackIp
                ?.let {
                    (1..1).map { probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, it, path, target.bytesLimit) }
                }
                .orEmpty()
            fallbackResults.forEach { result ->
                observeSeries("payload-burst-fallback", target.host, listOf(result), "layered-payload-burst")
                if (fallbackIp != null) {
                    FobosBestIpCdnBrain.observeCandidate(
                        hostname = target.host,
                        ip = fallbackIp,
                        ok = result.ok,
                        latencyMs = result.elapsedMs,
                        source = "payload-burst"
                    )
                    FobosFallbackSensitiveRoutePolicy.observeCandidate(
                        hostname = target.host,
                        ip = fallbackIp,
                        ok = result.ok,
                        latencyMs = result.elapsedMs,
                        source = "payload-burst-fallback"
                    )
                }
            }
            // The route counts as healthy only if the one fallback probe succeeded.
            val fallbackHealthy = fallbackIp != null && fallbackResults.count { it.ok } == 1
            findings.add(
                if (fallbackHealthy) {
                    "Fallback-sensitive route variance for ${target.host}: domainPathFailed=$failures/${results.size}, fallback IPv4 path is healthy; keep stabilized fallback DNS and avoid core restarts."
                } else {
                    "Burst payload failures for ${target.host}: failed=$failures/${results.size}."
                }
            )
        }
        if (slow > 0) {
            // Sorting is required for the percentile, and it makes the last element the maximum.
            val latencies = oks.map { it.elapsedMs }.sorted()
            findings.add(
                "Burst payload stalls for ${target.host}: slow=$slow/${oks.size} p90=${percentile(latencies, 90)}ms max=${latencies.lastOrNull() ?: 0}ms."
            )
        }
        // The budget is fixed at four, while actual can be two or three after an early stop.
        return payloadVariantSummary(
            "payload-burst group=${target.group} host=${target.host} variant=$variant budget=4 actual=${results.size}",
            results
        )
    }

    /**
     * Probe the pinned fallback IP and the fallback DNS candidates (at most two in total) for
     * fallback-sensitive routes and report each result to the route policy.
     */
    fun fallbackSensitivePrewarmMatrix(target: Target): String {
        val path = target.path ?: return "fallback-sensitive-prewarm group=${target.group} host=${target.host} status=skipped reason=no-path"
        if (!target.fallbackSensitive) {
            return "fallback-sensitive-prewarm group=${target.group} host=${target.host} status=skipped reason=not-fallback-sensitive"
        }
        val candidates = tunneledFallbackDns(target.host, 1)
            .answers
            .filter { it.contains('.') && !isPoisoned(it) }
            .distinct()
        val pinned = FobosFallbackSensitiveRoutePolicy.pinnedIp(target.host)
        // The pinned IP comes first, and duplicates are removed before capping at two. This lets
        // one fallback candidate still be probed alongside the pin.
        val ordered = (listOfNotNull(pinned) + candidates).distinct().take(2)
        if (ordered.isEmpty()) {
            return "fallback-sensitive-prewarm group=${target.group} host=${target.host} status=skipped reason=no-fallback-ip"
        }
        // Candidates are already distinct, so no entry is overwritten and the probe order is kept.
        val results = linkedMapOf<String, TimedProbe>()
        ordered.forEach { candidate ->
            results[candidate] = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, candidate, path, target.bytesLimit)
        }
        results.forEach { (ip, result) ->
            observeTimed("payload-prewarm", "${target.host}@$ip", result, "layered-fallback-sensitive-prewarm")
            FobosBestIpCdnBrain.observeCandidate(
                hostname = target.host,
                ip = ip,
                ok = result.ok,
                latencyMs = result.elapsedMs,
                source = "fallback-sensitive-prewarm"
            )
            FobosFallbackSensitiveRoutePolicy.observeCandidate(
                hostname = target.host,
                ip = ip,
                ok = result.ok,
                latencyMs = result.elapsedMs,
                source = "prewarm"
            )
        }
        // The pin is read again after the observations are reported, so it reflects the policy's
        // state after this run. A null or blank pin is shown as "none".
        val selected = FobosFallbackSensitiveRoutePolicy.pinnedIp(target.host).orEmpty().ifBlank { "none" }
        return "fallback-sensitive-prewarm group=${target.group} host=${target.host} selected=$selected " +
            results.entries.joinToString(" ") { (ip, result) ->
                buildString {
                    append("ip=").append(ip)
                    append(" ok=").append(result.ok)
                    append(" total=").append(result.elapsedMs).append("ms")
                    append(" ").append(compactPayloadDetail(result.detail))
                }
            }
    }
}
