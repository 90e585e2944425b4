package io.nekohasekai.sagernet.utils

import android.net.Network
import io.nekohasekai.sagernet.database.FobosAppPlaybooks
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.database.FobosStreamingMediaProfile

object FobosLayeredProbe {

    private enum class LocalTunnelMode(val label: String) {
        SOCKS("socks"),
        HTTP("http")
    }

    private fun telegramWorkloadDeficit(rxBytes: Long, avgRxKbps: Long, peakRxKbps: Long): String {
        // Each gap is clamped at zero, so an already reached target reads 0 and never goes
        // negative. For example, rxBytes=1000000 gives rxBytesTo4MiB:3194304 (4194304 - 1000000).
        val rxGap = (4194304L - rxBytes).coerceAtLeast(0L)
        val avgGap = (1500L - avgRxKbps).coerceAtLeast(0L)
        val peakGap = (6000L - peakRxKbps).coerceAtLeast(0L)
        return "rxBytesTo4MiB:$rxGap,avgRxKbpsTo1500:$avgGap,peakRxKbpsTo6000:$peakGap"
    }

    private fun telegramWorkloadVerdict(workloadLevel: String): String {
        return when {
            workloadLevel.isBlank() -> "idle-or-small-window-not-authoritative"
            else -> workloadLevel
        }
    }

    // Audits Telegram app routing, probes web/API/media endpoints through the tunnel and
    // directly, and returns the multi-line report; problems are appended to findings.
    internal fun telegramAppWebGlobalMatrix(
        network: Network,
        recorderLine: String,
        findings: MutableList<String>,
    ): String {
        // Package lookups below depend on the cache being loaded.
        PackageCache.awaitLoadSync()
        val playbook = FobosAppPlaybooks.playbooks.firstOrNull { it.id == "telegram" }
        val packages = playbook?.packages.orEmpty()
        // Playbook packages missing from the cache are dropped. An absent playbook leaves this
        // empty.
        val installedPackages = packages.mapNotNull { pkg -> PackageCache.get(pkg)?.let { pkg to it } }
        // Packages sharing a uid are joined with "+", e.g. "10123:a+b". With no installed package
        // the value is "none".
        val uidDistribution = installedPackages.groupBy({ it.second }, { it.first })
            .entries.joinToString(",") { (uid, names) -> "$uid:${names.joinToString("+")}" }
            .ifBlank { "none" }

        val recorderStatus = tokenValue(recorderLine, "status").ifBlank { "unknown" }
        val workloadCaptured = tokenValue(recorderLine, "workloadCaptured").equals("true", ignoreCase = true)
        val uidCounterSupported = recorderStatus == "ok"
        // A per-app token is preferred and the device-wide token is the fallback. If both are
        // absent the value is 0.
        val avgRxKbps = tokenLong(recorderLine, "avgRxKbps") ?: tokenLong(recorderLine, "avgDeviceRxKbps") ?: 0L
        val peakRxKbps = tokenLong(recorderLine, "peakRxKbps") ?: tokenLong(recorderLine, "peakDeviceRxKbps") ?: 0L
        val rxBytes = tokenLong(recorderLine, "rxBytes") ?: tokenLong(recorderLine, "deviceRxBytes") ?: 0L
        // The recorder's own level and deficit win. They are computed locally only when the token
        // is blank.
        val workloadLevel = tokenValue(recorderLine, "workloadLevel").ifBlank { telegramWorkloadLevel(rxBytes, avgRxKbps, peakRxKbps) }
        val workloadDeficit = tokenValue(recorderLine, "workloadDeficit").ifBlank { telegramWorkloadDeficit(rxBytes, avgRxKbps, peakRxKbps) }
        // Counts as authoritative only when a Telegram package is installed and the recorder
        // captured a workload. Both conditions are required.
        val appSpeedAuthoritative = installedPackages.isNotEmpty() && workloadCaptured
        val vpnIncluded = telegramVpnIncluded(packages)

        val webApiTargets = listOf(
            Target("telegram-api", "api.telegram.org", "/", 65536),
            Target("telegram-web", "web.telegram.org", "/", 65536),
            Target("telegram-link", "t.me", "/", 65536),
            Target("telegram-content", "telegra.ph", "/", 65536),
            Target("telegram-media", "telesco.pe", "/", 131072),
        )
        // Probes run one after another, each with a 20 s read timeout, so the total time grows
        // with the target count.
        val tunnelResults = webApiTargets.map { target ->
            val path = target.path ?: "/"
            target to probeTlsGetViaLocalProxy(
                mode = LocalTunnelMode.SOCKS,
                host = target.host,
                connectHost = target.host,
                path = path,
                bytesLimit = target.bytesLimit,
                readTimeoutMs = 20000,
            )
        }
        tunnelResults.forEach { (target, probe) ->
            observeTimed(
                category = "telegram-global-tunnel",
                label = target.host,
                result = probe,
                source = "telegram-app-web-global-matrix",
            )
        }
        // Routing-rule prefixes are stripped and hosts are deduplicated, so each candidate host is
        // probed once.
        val mediaTargets = FobosStreamingMediaProfile.telegramMediaCandidateDomains
            .map { it.removePrefix("domain:").removePrefix("full:").trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .map { host ->
                host to probeTlsGetViaLocalProxy(
                    mode = LocalTunnelMode.SOCKS,
                    host = host,
                    connectHost = host,
                    path = "/",
                    bytesLimit = 131072,
                    readTimeoutMs = 20000,
                )
            }
        mediaTargets.forEach { (host, probe) ->
            observeTimed(
                category = "telegram-media-candidate",
                label = host,
                result = probe,
                source = "telegram-media-candidate-matrix",
            )
        }
        // These go over the given network instead of the local proxy, to compare against the
        // tunnel results.
        val directUnderlayTargets = listOf(
            "telegram.org",
            "web.telegram.org",
        ).map { host ->
            host to probeDirectTlsGet(
                network = network,
                host = host,
                path = "/",
                bytesLimit = 65536,
                readTimeoutMs = 20000,
            )
        }
        directUnderlayTargets.forEach { (host, probe) ->
            observeTimed(
                category = "telegram-global-direct",
                label = host,
                result = probe,
                source = "telegram-app-web-global-matrix",
            )
        }
        val tunnelOk = tunnelResults.count { it.second.ok }
        // The slowest time counts successful probes only, and reads 0 when none succeeded.
        // maxBytes below spans all probes, treating a missing "bytes" detail as 0.
        val tunnelMaxMs = tunnelResults.filter { it.second.ok }.maxOfOrNull { it.second.elapsedMs } ?: 0L
        val tunnelMaxBytes = tunnelResults.maxOfOrNull { extractDetailLong(it.second.detail, "bytes") ?: 0L } ?: 0L
        val directOk = directUnderlayTargets.count { it.second.ok }
        val mediaOk = mediaTargets.count { it.second.ok }
        // 262144 is 256 KiB.
        val usefulTransfer = tunnelMaxBytes >= 262144
        val verdict = telegramGlobalVerdict(
            installed = installedPackages.isNotEmpty(),
            vpnIncluded = vpnIncluded,
            workloadCaptured = workloadCaptured,
            workloadLevel = workloadLevel,
            tunnelOk = tunnelOk,
            tunnelTotal = tunnelResults.size,
            directOk = directOk,
        )
        val nextAction = telegramGlobalNextAction(verdict)

        if (installedPackages.isEmpty()) {
            findings += "Telegram app/web global matrix did not find an installed Telegram package."
        }
        // Only checked when something is installed, so a missing app yields just the first
        // finding.
        if (installedPackages.isNotEmpty() && !vpnIncluded) {
            findings += "Telegram packages are not included in the VPN route; app traffic can bypass the tunnel."
        }
        if (!appSpeedAuthoritative) {
            val evidenceParts = buildList {
                add("recorderStatus=$recorderStatus")
                add("workloadLevel=$workloadLevel")
                add("workloadCaptured=$workloadCaptured")
                add("rxBytes=$rxBytes")
                add("avgRxKbps=$avgRxKbps")
                add("peakRxKbps=$peakRxKbps")
                add("deficit=$workloadDeficit")
            }
            findings += "Telegram app speed is still not authoritative: ${evidenceParts.joinToString(" ")}."
        }
        // Media candidate failures never add a finding and never affect the verdict. They are
        // reported as optional only.
        if (tunnelOk < tunnelResults.size) {
            findings += "Telegram web/API/media tunnel control has failed endpoints: ok=$tunnelOk/${tunnelResults.size}."
        }

        // The report has one line per section, in this order: route audit, web control, direct
        // underlay, media candidates, verdict.
        return buildString {
            append("telegram-app-route-audit ")
            append("policy=telegram-streaming-native-ip-ranges-proxy-tcp-remote-dns-and-uid-udp443-block ")
            append("diagnosticPolicy=app-workload-authoritative-web-api-media-controls-secondary-two-recorder-windows ")
            append("networkProfile=${telegramNetworkProfile(network)} ")
            append("networkPolicy=wifi-and-mobile-evidence-separated ")
            append("packages=${uidDistribution} ")
            append("uidCountersSupported=$uidCounterSupported ")
            append("recorderStatus=$recorderStatus ")
            append("workloadCaptured=$workloadCaptured ")
            append("appSpeedAuthoritative=$appSpeedAuthoritative ")
            append("workloadLevel=$workloadLevel ")
            append("workloadDeficit=$workloadDeficit ")
            append("rxBytes=$rxBytes ")
            append("avgRxKbps=$avgRxKbps ")
            append("peakRxKbps=$peakRxKbps ")
            append("vpnIncluded=$vpnIncluded ")
            append("routePlan=${playbook?.routePlan ?: "unknown"} ")
            append("proxyDomains=${playbook?.domains?.size ?: 0} ")
            append("proxyIpRanges=${FobosRoutingDefaults.appProxyIpRanges.joinToString("+").ifBlank { "none" }} ")
            append("udp443BlockedForPackages=true nativeTcpIpRangesProxied=true")
            append('\n')
            append("telegram-web-control-matrix tunnelOk=$tunnelOk/${tunnelResults.size} tunnelMaxMs=${tunnelMaxMs}ms maxBytes=$tunnelMaxBytes controlPayloadUsefulForThroughput=$usefulTransfer ")
            append(tunnelResults.joinToString(" ") { (target, probe) -> "target=${target.host}:${telegramCompactProbe(probe)}" })
            append('\n')
            append("telegram-direct-underlay-matrix directOk=$directOk/${directUnderlayTargets.size} expected=often-blocked-in-current-region ")
            append(directUnderlayTargets.joinToString(" ") { (host, probe) -> "target=$host:${telegramCompactProbe(probe)}" })
            append('\n')
            append("telegram-media-candidate-matrix optionalOk=$mediaOk/${mediaTargets.size} policy=optional-cdn-hostnames-do-not-fail-primary-telegram-verdict ")
            append(mediaTargets.joinToString(" ") { (host, probe) -> "target=$host:${telegramCompactProbe(probe)}" })
            append('\n')
            append("telegram-app-web-verdict value=$verdict nextAction=$nextAction webControlHealthy=${tunnelOk == tunnelResults.size} directUnderlayUsable=${directOk > 0} appRecorderAuthoritative=$appSpeedAuthoritative appWorkloadLevel=$workloadLevel")
        }
    }

    private fun telegramGlobalVerdict(
        installed: Boolean,
        vpnIncluded: Boolean,
        workloadCaptured: Boolean,
        workloadLevel: String,
        tunnelOk: Int,
        tunnelTotal: Int,
        directOk: Int,
    ): String {
        // The first matching branch wins, so the order is a priority. Missing installation and
        // missing VPN routing mask tunnel failures, and directOk matters only once the workload is
        // captured.
        return when {
            !installed -> "telegram-app-not-installed-web-controls-only"
            !vpnIncluded -> "telegram-app-not-in-vpn-routing-fix-required"
            tunnelOk < tunnelTotal -> "telegram-web-api-media-tunnel-control-failing"
            // The partial case must come before the generic not-captured case, or it would never
            // be reached.
            !workloadCaptured && workloadLevel == "partial-user-workload-not-authoritative" -> "telegram-web-control-ok-app-workload-partial-repeat-with-longer-download"
            !workloadCaptured -> "telegram-web-control-ok-app-workload-not-captured"
            directOk == 0 -> "telegram-app-workload-captured-tunnel-required-direct-blocked"
            else -> "telegram-app-workload-captured-compare-tunnel-vs-direct"
        }
    }

}
