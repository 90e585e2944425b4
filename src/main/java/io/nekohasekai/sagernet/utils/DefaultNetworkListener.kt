/*
 * Keeps track of one underlying, non-VPN network with internet, and hands it to registered
 * listeners and to callers that ask for it. ConnectivityManager callbacks run on the main looper
 * and become messages for one actor coroutine. That actor alone changes the listener map, the
 * current network, the waiting requests and the stable capability summary. The callback is
 * registered when the first listener starts and unregistered when the last one stops, so start
 * must come before get. If registration throws, get skips the actor and asks FobosNetworkPicker
 * directly.
 */
package io.nekohasekai.sagernet.utils

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ktx.Logs
import java.net.UnknownHostException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

@OptIn(ExperimentalCoroutinesApi::class)
object DefaultNetworkListener {

    /**
     * Minimum gap between two log lines for capability changes whose stable summary is unchanged:
     * 120_000 ms, which is two minutes.
     */
    private const val CAPABILITY_LOG_INTERVAL_MS = 120_000L

    /**
     * Start, Get and Stop come from the public suspend functions, and Put, Update and Lost come
     * from the network callback; the actor handles them strictly in arrival order.
     */
    private sealed class NetworkMessage {
        class Start(val key: Any, val listener: (Network?) -> Unit) : NetworkMessage()
        class Get : NetworkMessage() {
            val response = CompletableDeferred<Network>()
        }

        class Stop(val key: Any) : NetworkMessage()
        /**
         * The summary is taken when the callback fires, so the actor can compare it later to tell
         * a real capability change from a repeat.
         */
        class Put(val network: Network, val stableSummary: String) : NetworkMessage()
        class Update(val network: Network, val stableSummary: String) : NetworkMessage()
        class Lost(val network: Network) : NetworkMessage()
    }

    /**
     * With an unlimited channel, the main-thread callback can enqueue without blocking; the actor
     * drains messages one at a time on Dispatchers.Default.
     */
    private val networkActor = GlobalScope.actor<NetworkMessage>(Dispatchers.Default, Channel.UNLIMITED) {

        // Keyed by the caller's key; a second Start with the same key replaces the listener
        // without registering again.
        val listeners = mutableMapOf<Any, (Network?) -> Unit>()
        var network: Network? = null
        // Get requests that arrived while no network was known; the next accepted Put completes
        // them.
        val pendingRequests = arrayListOf<NetworkMessage.Get>()
        var stableCapabilitySummary = ""

        for (message in channel) when (message) {
            is NetworkMessage.Start -> {
                // Only the first listener triggers registration, so the system callback is
                // registered once, however many listeners there are.
                if (listeners.isEmpty()) {
                    Logs.i("FOBOS default network listener register")
                    register()
                }
                listeners[message.key] = message.listener
                // A late listener gets the current network at once; if none is known, it is not
                // called until a Put or a handover arrives.
                if (network != null) message.listener(network)
            }

            is NetworkMessage.Get -> {
                // Without listeners the callback is not registered and a pending request could
                // never be completed, so check throws IllegalStateException instead.
                check(!listeners.isEmpty()) { "Getting network without any listeners is not supported" }
                if (network == null) pendingRequests += message
                else message.response.complete(network!!)
            }

            is NetworkMessage.Stop -> if (listeners.isNotEmpty() && listeners.remove(message.key) != null && listeners.isEmpty()) {
                network = null
                Logs.i("FOBOS default network listener unregister")
                unregister()
                stableCapabilitySummary = ""
            }

            is NetworkMessage.Put -> {
                // A network the picker rejects is logged and dropped, and the current network,
                // listeners and pending requests stay as they were.
                if (!FobosNetworkPicker.isUsableUnderlying(message.network)) {
                    Logs.w("FOBOS default network listener ignored non-underlying network: " + FobosNetworkPicker.summary(message.network))
                } else {
                    network = message.network
                    stableCapabilitySummary = message.stableSummary
                    pendingRequests.forEach {
                        it.response.complete(message.network)
                    }
                    pendingRequests.clear()
                    // Listeners run on the actor's Dispatchers.Default thread, not on the main
                    // thread.
                    listeners.forEach { it.value(network) }
                }
            }

            is NetworkMessage.Update -> if (network == message.network && stableCapabilitySummary != message.stableSummary) {
                if (!FobosNetworkPicker.isUsableUnderlying(message.network)) {
                    // The network became unusable: listeners get null, and any later Get waits for
                    // the next accepted Put.
                    network = null
                    listeners.forEach { it.value(network) }
                    stableCapabilitySummary = ""
                } else {
                    stableCapabilitySummary = message.stableSummary
                    listeners.forEach {
                        it.value(network)
                    }
                }
            }

            is NetworkMessage.Lost -> if (network == message.network) {
                val replacement = FobosNetworkPicker.bestUnderlyingNetwork()
                if (replacement != null && replacement != message.network && FobosNetworkPicker.isUsableUnderlying(replacement)) {
                    network = replacement
                    stableCapabilitySummary = stableNetworkSummary(replacement)
                    Logs.w(
                        "FOBOS default network listener handover after lost: " +
                            "lost=${message.network} replacement=${FobosNetworkPicker.summary(replacement)}",
                    )
                    listeners.forEach { it.value(network) }
                } else {
                    network = null
                    listeners.forEach { it.value(network) }
                    stableCapabilitySummary = ""
                }
            }
        }
    }

    /**
     * Both branches behave alike: they log the event and forward it to the actor, so all state
     * changes stay inside the actor.
     */
    private val callback = if (Build.VERSION.SDK_INT >= 31) object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            logNetworkCallback("available", network)
            sendNetworkMessage(NetworkMessage.Put(network, stableNetworkSummary(network)))
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            logNetworkCallback("capabilities", network, networkCapabilities)
            sendNetworkMessage(NetworkMessage.Update(network, stableNetworkSummary(networkCapabilities)))
        }

        override fun onLost(network: Network) {
            logNetworkCallback("lost", network)
            sendNetworkMessage(NetworkMessage.Lost(network))
        }
    } else object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            logNetworkCallback("available", network)
            sendNetworkMessage(NetworkMessage.Put(network, stableNetworkSummary(network)))
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            logNetworkCallback("capabilities", network, networkCapabilities)
            sendNetworkMessage(NetworkMessage.Update(network, stableNetworkSummary(networkCapabilities)))
        }

        override fun onLost(network: Network) {
            logNetworkCallback("lost", network)
            sendNetworkMessage(NetworkMessage.Lost(network))
        }
    }

    /**
     * Requires internet and excludes VPN transports, so these callbacks never report a VPN
     * network.
     */
    private val request = NetworkRequest.Builder().apply {
        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }.build()

    /**
     * Callbacks are delivered on the main thread, so the logging fields below are only touched
     * there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Callbacks arrive on the main looper. The actor's channel is unlimited, so trySend queues the
     * message at once without suspending, and the actor sees the events in the order they came.
     */
    private fun sendNetworkMessage(message: NetworkMessage) {
        networkActor.trySend(message)
    }

    /**
     * Set when registration throws and reset at each register; while it is true, get bypasses the
     * actor.
     */
    private var fallback = false
    private var lastCapabilityStableSummary = ""
    private var lastCapabilityLogAt = 0L

    private fun register() {
        try {
            fallback = false
            when {
                // From API 31 the callback follows the single network that best matches the
                // request; older versions use requestNetwork with the same request and handler.
                Build.VERSION.SDK_INT >= 31 -> SagerNet.connectivity.registerBestMatchingNetworkCallback(
                    request,
                    callback,
                    mainHandler
                )
                Build.VERSION.SDK_INT < 31 -> SagerNet.connectivity.requestNetwork(
                    request,
                    callback,
                    mainHandler
                )
                else -> SagerNet.connectivity.requestNetwork(
                    request,
                    callback
                )
            }
        } catch (e: Exception) {
            Logs.w(e)
            fallback = true
            Logs.w("FOBOS default network listener fallback enabled")
        }
    }

    private fun unregister() {
        SagerNet.connectivity.unregisterNetworkCallback(callback)
    }

    /**
     * Returns once the message is queued; registration and the first listener call happen later,
     * inside the actor.
     */
    suspend fun start(key: Any, listener: (Network?) -> Unit) {
        networkActor.send(NetworkMessage.Start(key, listener))
    }

    @Throws(UnknownHostException::class)
    suspend fun get(): Network {
        // In fallback mode, a null from the picker becomes UnknownHostException.
        return if (fallback) FobosNetworkPicker.bestUnderlyingNetwork()
            ?: throw UnknownHostException() else {
            val request = NetworkMessage.Get()
            networkActor.send(request)
            // Suspends until a Put is accepted when no network is known yet.
            request.response.await()
        }
    }

    suspend fun stop(key: Any) {
        networkActor.send(NetworkMessage.Stop(key))
    }

    private fun logNetworkCallback(
        event: String,
        network: Network,
        capabilities: NetworkCapabilities? = SagerNet.connectivity.getNetworkCapabilities(network),
    ) {
        val summary = networkSummary(capabilities)
        val stable = stableNetworkSummary(capabilities)
        val now = SystemClock.elapsedRealtime()
        // Repeated capability changes with the same stable summary are logged at most once per interval
        if (event == "capabilities") {
            // Example: a capabilities event is logged at 0 ms. The same stable summary at 60000 ms
            // is skipped, and at 130000 ms it is logged again; a changed summary is logged at
            // once.
            if (stable == lastCapabilityStableSummary && now - lastCapabilityLogAt < CAPABILITY_LOG_INTERVAL_MS) {
                return
            }
        }
        // Every logged event resets the throttle, so an available or lost log also restarts the
        // interval.
        lastCapabilityStableSummary = stable
        lastCapabilityLogAt = now
        val msg = "FOBOS network callback $event: network=$network $summary fallback=$fallback"
        if (event == "lost") Logs.w(msg) else Logs.i(msg)
    }

    private fun stableNetworkSummary(network: Network): String {
        return stableNetworkSummary(SagerNet.connectivity.getNetworkCapabilities(network))
    }

    /**
     * Bandwidth is left out, so the string changes only when the transports or these five
     * capability flags change. Null capabilities give transports=unknown with every flag false.
     */
    private fun stableNetworkSummary(capabilities: NetworkCapabilities?): String {
        return buildString {
            append("transports=")
            append(transportSummary(capabilities))
            append(" validated=")
            append(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
            append(" internet=")
            append(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
            append(" notVpn=")
            append(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true)
            append(" notMetered=")
            append(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true)
            append(" notRoaming=")
            append(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) == true)
        }
    }

    /**
     * Used for logging only; it adds link bandwidth, which is 0 when the capabilities are null.
     */
    private fun networkSummary(capabilities: NetworkCapabilities?): String {
        val downstreamKbps = capabilities?.linkDownstreamBandwidthKbps ?: 0
        val upstreamKbps = capabilities?.linkUpstreamBandwidthKbps ?: 0
        return buildString {
            append("transports=")
            append(transportSummary(capabilities))
            append(" validated=")
            append(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
            append(" notVpn=")
            append(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true)
            append(" notMetered=")
            append(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true)
            append(" down=")
            append(downstreamKbps)
            append("kbps")
            append(" up=")
            append(upstreamKbps)
            append("kbps")
        }
    }

    /**
     * Every matching transport is joined with a plus sign, so Wi-Fi with VPN gives wifi+vpn. Null
     * capabilities, or none of these five transports, give unknown.
     */
    private fun transportSummary(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) return "unknown"
        val transports = buildList {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bluetooth")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
        }.ifEmpty { listOf("unknown") }
        return transports.joinToString("+")
    }
}
