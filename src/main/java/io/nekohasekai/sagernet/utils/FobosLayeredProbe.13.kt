package io.nekohasekai.sagernet.utils

import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import java.net.Inet4Address
import java.net.InetAddress

object FobosLayeredProbe {

    private data class DnsCacheEntry(
        val answers: List<String>,
        val storedAt: Long,
    )

    private data class DnsProbe(
        val ok: Boolean,
        val elapsedMs: Long,
        val answers: List<String>,
        val errors: List<String>,
    )

    private data class HttpReadResult(
        val status: String,
        val statusLine: String,
        val bytes: Int,
        val firstByteMs: Long?,
    )

    private fun performanceLensEntry(it: Map.Entry<*, *>) = "${it.key}=${it.value}"

    private fun percentile(sorted: List<Long>, percentile: Int): Long {
        if (sorted.isEmpty()) return 0L
        val index = ((sorted.size - 1) * percentile / 100.0).toInt().coerceIn(0, sorted.lastIndex)
        return sorted[index]
    }

    private fun extractDetailLong(detail: String, key: String): Long? {
        return Regex(Regex.escape(key) + "").find(detail)
            ?.groupValues
            ?.getOrNull(1)
            ?.toLongOrNull()
    }

    private fun averageOrNull(values: List<Long>): Double? {
        if (values.isEmpty()) return null
        return values.average()
    }

    private fun firstUsableIpv4(values: List<String>): String? {
        return values.firstOrNull { address ->
            address.contains('.') && !isPoisoned(address)
        }
    }

    private fun isLikelyIpv4(value: String): Boolean {
        val parts = value.split(*charArrayOf())
        return parts.size == 4 && parts.all { part -> part.toIntOrNull() in 0..255 }
    }

    private enum class LocalTunnelMode(val label: String) {
        SOCKS("socks"),
        HTTP("http"),
    }

    enum class ProbeLevel(val id: String, val heavyMatrices: Boolean, val fullTargetPool: Boolean) {
        QUICK("quick", false, false),
        DEEP("deep", true, false),
        FULL("full", true, true),
    }

    private fun expectedRoute(host: String): String {
        val normalized = host.lowercase().trimEnd(*charArrayOf())
        return when {
            matchesAnyRule(normalized, FobosRoutingDefaults.remoteDnsAppDomains) -> "proxy"
            matchesAnyRule(normalized, FobosRoutingDefaults.appProxyDomains) -> "proxy"
            matchesAnyRule(normalized, FobosRoutingDefaults.directDomains) -> "direct"
            else -> "default"
        }
    }

    private fun matchesAnyRule(host: String, rules: List<String>): Boolean {
        return rules.any { rule ->
            // Rules may carry a "type:" prefix; the value after the first ':' is what gets compared.
            val domain = rule.substringAfter(':').lowercase().trimEnd(*charArrayOf())
            when {
                rule.startsWith("full:", ignoreCase = true) -> {
                    host == domain
                }
                rule.startsWith("domain:", ignoreCase = true) -> {
                    host == domain || host.endsWith(".$domain")
                }
                else -> host == domain
            }
        }
    }

    private fun isPoisoned(answer: String): Boolean {
        return answer.isEmpty() || answer == "0.0.0.0" || answer == "::1"
    }

    private fun preferIPv4(addresses: Array<InetAddress>): InetAddress? {
        return addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull()
    }

    private fun describeNetwork(network: Network, active: Boolean): String {
        val caps = SagerNet.connectivity.getNetworkCapabilities(network)
        val transports = transportSummary(caps)
        val validated = caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val internet = caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val notVpn = caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        val notMetered = caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val down = caps?.linkDownstreamBandwidthKbps ?: 0
        val up = caps?.linkUpstreamBandwidthKbps ?: 0
        return "network=$network active=$active transports=$transports validated=$validated " +
            "internet=$internet$notVpn notMetered=$notMetered down=$down$up"
    }

    private fun describeLinkProperties(link: LinkProperties): String {
        val privateDns = "privateDnsActive=${link.isPrivateDnsActive} privateDns=${link.privateDnsServerName.orEmpty()}"
        val addresses = link.linkAddresses.joinToString(",") { it.address.hostAddress.orEmpty() }
        val dns = link.dnsServers.joinToString(",") { it.hostAddress.orEmpty() }
        return "link iface=${link.interfaceName.orEmpty()}${link.mtu} domains=${link.domains.orEmpty()} " +
            "$privateDns dns=$dns addresses=$addresses routes=${link.routes.size}"
    }

    private fun transportSummary(caps: NetworkCapabilities?): String {
        if (caps == null) return "unknown"
        val out = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bluetooth")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("")
        }
        return out.ifEmpty { listOf("unknown") }.joinToString("+")
    }

    private fun NetworkCapabilities?.hasCapabilityCompat(capability: Int): Boolean {
        return this != null && hasCapability(capability)
    }

    private fun telegramWorkloadCaptured(
        rxBytes: Long,
        avgRxKbps: Long,
        peakRxKbps: Long,
    ): Boolean {
        return rxBytes >= 4L * 1024L * 1024L ||
            avgRxKbps >= 1_500L ||
            peakRxKbps >= 6_000L
    }


}
