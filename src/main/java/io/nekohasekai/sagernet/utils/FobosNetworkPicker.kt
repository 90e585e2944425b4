/*
 * Picks a physical, non-VPN network for the core to use, based on capabilities read through
 * SagerNet.connectivity. A network is eligible when it has INTERNET and NOT_VPN and no VPN
 * transport. bestUnderlyingNetwork keeps the preferred network if it is eligible and otherwise
 * ranks every eligible network. reloadCoreNetwork and isUnderlyingCellular build on that choice,
 * and summary formats capabilities for logs. Capabilities are re-read on every call, so results
 * follow the system's current state and nothing is cached here.
 */
package io.nekohasekai.sagernet.utils

import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ktx.Logs

object FobosNetworkPicker {
    fun isUsableUnderlying(network: Network?): Boolean {
        // A null network, or one whose capabilities are no longer available, is treated as
        // unusable.
        val caps = network?.let { SagerNet.connectivity.getNetworkCapabilities(it) } ?: return false
        return isUsableUnderlying(caps)
    }

    /**
     * The default is evaluated at call time, so omitting the argument uses whatever network is
     * active at that moment.
     */
    fun bestUnderlyingNetwork(preferred: Network? = SagerNet.connectivity.activeNetwork): Network? {
        // An eligible preferred network is returned without ranking, even if another network is
        // validated.
        if (isUsableUnderlying(preferred)) return preferred
        // In the fallback, networks whose capabilities have vanished or that fail the eligibility
        // check are dropped before ranking.
        return SagerNet.connectivity.allNetworks
            .mapNotNull { network ->
                val caps = SagerNet.connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!isUsableUnderlying(caps)) return@mapNotNull null
                network to caps
            }
            // Prefer validated networks, then Wi-Fi, then cellular.
            .sortedWith(
                compareByDescending<Pair<Network, android.net.NetworkCapabilities>> {
                    // Descending booleans put true first and validation is compared before
                    // transport, so a validated cellular network beats an unvalidated Wi-Fi one.
                    // Among validated networks, Wi-Fi wins.
                    it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }.thenByDescending {
                    it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                }.thenByDescending {
                    it.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                }
            )
            .firstOrNull()
            ?.first
    }

    fun reloadCoreNetwork(preferred: Network?, reason: String) {
        val picked = bestUnderlyingNetwork(preferred)
        // This warns whenever the preferred network was replaced or no network could be picked.
        if (preferred != null && picked != preferred) {
            Logs.w("FOBOS $reason rejected non-underlying network: ${summary(preferred)}")
        }
        // With no eligible network the reload is skipped, so the core keeps its current network
        // instead of getting null.
        if (picked == null) {
            Logs.w("FOBOS $reason skipped core network reload: underlyingNetwork=none")
            return
        }
        SagerNet.reloadNetwork(picked)
    }

    fun isUnderlyingCellular(): Boolean {
        val network = bestUnderlyingNetwork() ?: return false
        val caps = SagerNet.connectivity.getNetworkCapabilities(network) ?: return false
        // A network counts as cellular only when it does not also report Wi-Fi transport.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    fun summary(network: Network?): String {
        if (network == null) return "network=none"
        // Caps may be null here, in which case every flag below reads false, bandwidth reads 0 and
        // transports read "unknown".
        val caps = SagerNet.connectivity.getNetworkCapabilities(network)
        val transports = buildList {
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("wifi")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("cellular")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("ethernet")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true) add("bluetooth")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("vpn")
        }.ifEmpty { listOf("unknown") }.joinToString("+")
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val internet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val notVpn = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
        val down = caps?.linkDownstreamBandwidthKbps ?: 0
        val up = caps?.linkUpstreamBandwidthKbps ?: 0
        return "network=$network transports=$transports validated=$validated internet=$internet notVpn=$notVpn down=${down}kbps up=${up}kbps"
    }

    /**
     * This overload works on capabilities already fetched, while the public overload fetches them
     * first.
     */
    private fun isUsableUnderlying(caps: android.net.NetworkCapabilities): Boolean {
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
