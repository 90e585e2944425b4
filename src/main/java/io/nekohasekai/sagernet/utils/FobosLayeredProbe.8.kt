package io.nekohasekai.sagernet.utils

import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.FobosBestIpCdnBrain
import io.nekohasekai.sagernet.database.FobosFallbackSensitiveRoutePolicy
import io.nekohasekai.sagernet.ktx.Logs

object FobosLayeredProbe {
    private enum class LocalTunnelMode(val label: String) {
        SOCKS("socks"),
        HTTP("http")
    }

    private fun fallbackSensitiveIpv4(target: Target): String? {
        // Keeps only answers containing a dot that are not poisoned, with duplicates removed.
        val answers = tunneledFallbackDns(target.host, 1)
            .answers
            .filter { it.contains('.') && !isPoisoned(it) }
            .distinct()
        return stabilizeFallbackSensitiveAnswers(target, answers).firstUsableIpv4()
    }

    private fun stabilizedConnectHost(target: Target): String {
        if (!target.fallbackSensitive) return target.host
        // Preference order is a pinned IP, then a stabilized fallback DNS answer, then the
        // hostname itself. Non-sensitive targets always connect by name.
        return FobosFallbackSensitiveRoutePolicy.pinnedIp(target.host)
            ?: fallbackSensitiveIpv4(target)
            ?: target.host
    }

    private fun stabilizedVariantLabel(target: Target, connectHost: String): String {
        // The stabilized label is used only when an address actually replaced the hostname.
        return if (target.fallbackSensitive && connectHost != target.host) {
            "socks-stabilized"
        } else {
            "socks-domain"
        }
    }

    private fun observeFallbackSensitivePayloadCandidate(
        target: Target,
        variant: String,
        connectHost: String,
        result: TimedProbe,
        source: String
    ) {
        // Only IP-literal connect hosts are recorded, since a hostname fallback gives no endpoint
        // to score.
        if (!target.fallbackSensitive || !connectHost.isLikelyIpv4()) return
        FobosBestIpCdnBrain.observeCandidate(
            domain = target.host,
            ip = connectHost,
            ok = result.ok,
            elapsedMs = result.elapsedMs,
            source = source
        )
        FobosFallbackSensitiveRoutePolicy.observeCandidate(
            domain = target.host,
            ip = connectHost,
            ok = result.ok,
            elapsedMs = result.elapsedMs,
            source = "$source-$variant"
        )
    }

    private fun stabilizeFallbackSensitiveAnswers(target: Target, answers: List<String>): List<String> {
        if (!target.fallbackSensitive) return answers
        val stabilized = FobosFallbackSensitiveRoutePolicy.stabilizeAnswers(target.host, answers)
        // Logs only when stabilization changed which answer comes first.
        if (FobosFallbackSensitiveRoutePolicy.selectedAnswerChanged(target.host, answers, stabilized)) {
            Logs.i(
                "FOBOS LayeredProbe fallback-sensitive pinned answer selected: " +
                    "domain=${target.host} selected=${stabilized.firstOrNull().orEmpty()} " +
                    "candidates=${answers.size}"
            )
        }
        return stabilized
    }

    private fun cdnIpRaceMatrix(target: Target, findings: MutableList<String>): String {
        val fallbackIps = tunneledFallbackDns(target.host, 1)
            .answers
            .filter { it.contains('.') && !isPoisoned(it) }
            .distinct()
            .let { stabilizeFallbackSensitiveAnswers(target, it) }
            .take(2)
        if (fallbackIps.isEmpty()) {
            return "cdn-race group=${target.group} host=${target.host} status=skipped reason=no-fallback-ip"
        }
        val path = target.path ?: "/"
        // Results are keyed by IP; distinct() above keeps one result from overwriting another.
        val results = fallbackIps.associateWith { ip ->
            probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, ip, path, target.bytesLimit)
        }
        results.forEach { (ip, result) ->
            observeTimed("cdn-race", "${target.host}@$ip", result, "layered-cdn-race")
            FobosBestIpCdnBrain.observeCandidate(
                domain = target.host,
                ip = ip,
                ok = result.ok,
                elapsedMs = result.elapsedMs,
                source = "cdn-race"
            )
            if (target.fallbackSensitive) {
                FobosFallbackSensitiveRoutePolicy.observeCandidate(
                    domain = target.host,
                    ip = ip,
                    ok = result.ok,
                    elapsedMs = result.elapsedMs,
                    source = "cdn-race"
                )
            }
        }
        val successful = results.filterValues { it.ok }
        // At most two IPs are raced, so this comparison runs only when both of them succeeded.
        if (successful.size >= 2) {
            val fastest = successful.minBy { it.value.elapsedMs }
            val slowest = successful.maxBy { it.value.elapsedMs }
            // Spread is reported only when the slowest successful endpoint takes more than twice
            // as long as the fastest and also over 900 ms. For example, 400 ms against 950 ms
            // qualifies, but 400 ms against 850 ms does not.
            if (slowest.value.elapsedMs > fastest.value.elapsedMs * 2L && slowest.value.elapsedMs > 900) {
                findings += "CDN endpoint spread for ${target.host}: fastest=${fastest.key}/${fastest.value.elapsedMs}ms slowest=${slowest.key}/${slowest.value.elapsedMs}ms."
            }
        }
        return "cdn-race group=${target.group} host=${target.host} ${results.entries.joinToString(" ") { (ip, result) ->
            "ip=$ip ok=${result.ok} total=${result.elapsedMs}ms ${compactPayloadDetail(result.detail)}"
        }}"
    }

    private fun telegramSpeedLab(network: Network?, findings: MutableList<String>): String {
        val profile = telegramNetworkProfile(network)
        // Two identical tunnel attempts, each capped at 4194304 bytes with a 20 s read timeout.
        val tunnel0 = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, "telegram.org", "telegram.org", "/dl/android/apk", 4_194_304, readTimeoutMs = 20_000)
        val tunnel1 = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, "telegram.org", "telegram.org", "/dl/android/apk", 4_194_304, readTimeoutMs = 20_000)
        observeTimed("telegram-speed-tunnel", "telegram.org:apk", tunnel0, "telegram-speed-lab")
        observeTimed("telegram-speed-tunnel", "telegram.org:apk", tunnel1, "telegram-speed-lab")
        // Direct results are not passed to observeTimed; they serve only as the underlay
        // comparison.
        val direct0 = probeDirectTlsGet(network, "telegram.org", "/dl/android/apk", 4_194_304, readTimeoutMs = 20_000)
        val direct1 = probeDirectTlsGet(network, "telegram.org", "/dl/android/apk", 4_194_304, readTimeoutMs = 20_000)
        val okTunnels = listOf(tunnel0, tunnel1).filter { it.ok }
        val okDirects = listOf(direct0, direct1).filter { it.ok }
        // Only successful attempts that report a kbps value are averaged. The result is 0 when
        // none do, and the slowdown check below is then skipped.
        val tunnelAvg = okTunnels.mapNotNull { extractDetailLong(it.detail, "kbps") }.takeIf { it.isNotEmpty() }?.average()?.toLong() ?: 0L
        val directAvg = okDirects.mapNotNull { extractDetailLong(it.detail, "kbps") }.takeIf { it.isNotEmpty() }?.average()?.toLong() ?: 0L
        // Flags only when direct throughput exceeds three times the tunnel's. For example, tunnel
        // 1000 kbps against direct 3001 kbps triggers it.
        if (tunnelAvg > 0 && directAvg > tunnelAvg * 3) {
            findings += "Telegram tunnel download control is much slower than direct underlay: tunnel=${tunnelAvg}kbps direct=${directAvg}kbps."
        }
        return buildList {
            add("telegram-speed-lab note=download-control-not-browser-and-not-Telegram-UID networkProfile=$profile networkPolicy=wifi-and-mobile-evidence-separated url=https://telegram.org/dl/android/apk bytesLimit=4194304 attempts=2 throughputUnit=kilobits-per-second")
            add(payloadVariantSummary("telegram-speed-lab variant=socks-tunnel", listOf(tunnel0, tunnel1)))
            add(payloadVariantSummary("telegram-speed-lab variant=direct-underlay-control", listOf(direct0, direct1)))
            add("telegram-speed-lab compare tunnelAvgKbps=$tunnelAvg directUnderlayAvgKbps=$directAvg appRecorder=telegram-app-live-recorder is authoritative for Android Telegram app speed")
        }.joinToString("\n")
    }

    private fun adaptiveNetworkKey(network: Network?): String {
        val caps = SagerNet.connectivity.getNetworkCapabilities(network)
        return when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            // Transport checks come first, so the empty key applies only when no network is given
            // and no listed transport matched. Unmatched existing networks map to "other".
            network == null -> ""
            else -> "other"
        }
    }

    private fun telegramNetworkProfile(network: Network?): String {
        val caps = SagerNet.connectivity.getNetworkCapabilities(network)
        val transport = when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true -> "bluetooth"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "vpn"
            // The "none" transport is reported only when no network is given and no listed
            // transport matched.
            network == null -> "none"
            else -> "other"
        }
        val validated = caps.hasCapabilityCompat(16)
        val notMetered = caps.hasCapabilityCompat(11)
        val notVpn = caps.hasCapabilityCompat(15)
        val downKbps = caps?.linkDownstreamBandwidthKbps ?: 0
        val upKbps = caps?.linkUpstreamBandwidthKbps ?: 0
        return "transport:$transport,validated:$validated,notMetered:$notMetered,notVpn:$notVpn,downKbps:$downKbps,upKbps:$upKbps"
    }

    private fun telegramNetworkRecheck(
        phase: String,
        startNetwork: Network?,
        currentNetwork: Network?,
        findings: MutableList<String>
    ): String {
        val startProfile = telegramNetworkProfile(startNetwork)
        val currentProfile = telegramNetworkProfile(currentNetwork)
        // Whole profile strings are compared, so a shift in reported link bandwidth alone also
        // counts as a network change.
        val changed = startProfile != currentProfile
        if (changed) {
            findings += "Telegram download proof network changed at $phase: start=$startProfile current=$currentProfile; repeat on a stable Wi-Fi-only or cellular-only path."
        }
        return "telegram-network-recheck phase=$phase changed=$changed startNetwork=$startProfile currentNetwork=$currentProfile policy=do-not-merge-wifi-and-cellular-download-proof"
    }
}
