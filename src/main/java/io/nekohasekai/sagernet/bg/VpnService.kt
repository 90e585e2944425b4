/*
 * Runs the Android VPN service: it builds the tun interface from stored settings, decides which
 * apps go through or around it, and hands the interface either to the embedded sing-box core or to
 * the regular process launch. startProcesses calls startVpn before anything else, and
 * killProcesses tears things down, saves per-app traffic and marks the recorded session inactive.
 * preInit picks the underlying network and registers a default-network callback. A change of
 * transport reloads the whole service, while an MTU change only takes effect at the next startVpn.
 * Each established session is kept as a snapshot in the companion for diagnostics and also handed
 * to the session store.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.net.VpnService as BaseVpnService

import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.core.FobosActiveCore
import io.nekohasekai.sagernet.bg.core.FobosRemoteConfig
import io.nekohasekai.sagernet.bg.core.FobosServers
import io.nekohasekai.sagernet.bg.core.FobosSingBoxConfigBuilder
import io.nekohasekai.sagernet.bg.core.FobosSingBoxCoreManager
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosAdaptiveRouteStore
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.database.FobosStreamingMediaProfile
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.StatsEntity
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.listByLineOrComma
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import io.nekohasekai.sagernet.utils.DefaultNetworkListener
import io.nekohasekai.sagernet.utils.FobosNetworkPicker
import io.nekohasekai.sagernet.utils.FobosVpnSessionStore
import io.nekohasekai.sagernet.utils.Subnet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import welletor.AppStats
import welletor.Protector
import welletor.TrafficListener
import welletor.Tun2ray

/**
 * Acts as the platform VpnService and the base service interface at once, and also serves as the
 * traffic listener, socket protector and local resolver passed to the core.
 */
class VpnService : BaseVpnService(), BaseService.Interface, TrafficListener, Protector, LocalResolver {

    companion object {
        /**
         * Starting value of activeVpnMtu, used before any underlying network has been evaluated.
         */
        const val DEFAULT_MTU = 1280

        /**
         * Set at the start of startVpn and cleared in killProcesses, but only while it still
         * points at this object, so a newer instance is never cleared by an older one.
         */
        var instance: VpnService? = null

        val PRIVATE_VLAN4_CLIENT: String
        val PRIVATE_VLAN4_CLIENT_PREFIX: Int

        val PRIVATE_VLAN4_DNS: String

        val PRIVATE_VLAN6_CLIENT: String
        val PRIVATE_VLAN6_CLIENT_PREFIX: Int

        val PRIVATE_VLAN6_DNS: String?

        val FAKEDNS_VLAN4_CLIENT: String
        val FAKEDNS_VLAN4_CLIENT_PREFIX: Int
        val FAKEDNS_VLAN4_CLIENT_POOL_SIZE: Int

        val FAKEDNS_VLAN6_CLIENT: String
        val FAKEDNS_VLAN6_CLIENT_PREFIX: Int
        val FAKEDNS_VLAN6_CLIENT_POOL_SIZE: Int

        init {
            PRIVATE_VLAN4_CLIENT =
                DataStore.experimentalFlagsProperties
                    .getProperty("tunIPv4Address")
                    ?.substringBefore("/")
                    ?: "172.19.0.1"
            PRIVATE_VLAN4_CLIENT_PREFIX =
                DataStore.experimentalFlagsProperties
                    .getProperty("tunIPv4Address")
                    ?.substringAfter("/")
                    ?.toInt()
                    ?: 30
            PRIVATE_VLAN4_DNS =
                DataStore.experimentalFlagsProperties
                    .getProperty("tunIPv4DNSAddress")
                    ?: "172.19.0.2"
            PRIVATE_VLAN6_CLIENT =
                DataStore.experimentalFlagsProperties
                    .getProperty("tunIPv6Address")
                    ?.substringBefore("/")
                    ?: "fdfe:dcba:9876::1"
            PRIVATE_VLAN6_CLIENT_PREFIX =
                DataStore.experimentalFlagsProperties
                    .getProperty("tunIPv6Address")
                    ?.substringAfter("/")
                    ?.toInt()
                    ?: 126
            // Has no default: when the property is absent this stays null, and startVpn then adds
            // no IPv6 DNS server.
            PRIVATE_VLAN6_DNS =
                DataStore.experimentalFlagsProperties
                    .getProperty("tunIPv6DNSAddress")
            FAKEDNS_VLAN4_CLIENT =
                DataStore.experimentalFlagsProperties
                    .getProperty("fakeDNSIPv4Pool")
                    ?.substringBefore("/")
                    ?: "198.18.0.0"
            FAKEDNS_VLAN4_CLIENT_PREFIX =
                DataStore.experimentalFlagsProperties
                    .getProperty("fakeDNSIPv4Pool")
                    ?.substringAfter("/")
                    ?.toInt()
                    ?: 15
            FAKEDNS_VLAN4_CLIENT_POOL_SIZE =
                DataStore.experimentalFlagsProperties
                    .getProperty("fakeDNSIPv4PoolSize")
                    ?.toInt()
                    ?: 0xffff

            FAKEDNS_VLAN6_CLIENT =
                DataStore.experimentalFlagsProperties
                    .getProperty("fakeDNSIPv6Pool")
                    ?.substringBefore("/")
                    ?: "fc00::"
            FAKEDNS_VLAN6_CLIENT_PREFIX =
                DataStore.experimentalFlagsProperties
                    .getProperty("fakeDNSIPv6Pool")
                    ?.substringAfter("/")
                    ?.toInt()
                    ?: 18
            FAKEDNS_VLAN6_CLIENT_POOL_SIZE =
                DataStore.experimentalFlagsProperties
                    .getProperty("fakeDNSIPv6PoolSize")
                    ?.toInt()
                    ?: 0xffff
        }

        /**
         * Written by startVpn after establish succeeds and readable from other threads; it
         * reflects the tun implementation actually used, which can differ from the requested one.
         */
        @Volatile
        var lastActualTunImplementation: Int? = null

        /**
         * Replaced on each successful establish and copied with active=false in killProcesses, so
         * it outlives the session it describes.
         */
        @Volatile
        var lastVpnSession: LastVpnSession? = null

        /**
         * Snapshot of the choices startVpn made: requested versus actual tun, self-inclusion, app
         * counts and the network summary string.
         */
        data class LastVpnSession(
            val active: Boolean,
            val establishedAtElapsedMs: Long,
            val mtu: Int,
            val requestedTunImplementation: Int,
            val actualTunImplementation: Int,
            val hasExternalOutbound: Boolean,
            val includeSelfInVpn: Boolean,
            val proxyApps: Boolean,
            val fobosRussianAppBypass: Boolean,
            val directApps: Int,
            val directAppStatus: String,
            val allowedApps: Int,
            val ipv6: Boolean,
            val bypassLan: Boolean,
            val metered: Boolean,
            val network: String,
        )

        /**
         * Returns "none" when no session has been recorded. The age is measured on the
         * elapsed-realtime clock and clamped at zero, so a snapshot from a clock that went
         * backwards reads as 0 ms old.
         */
        fun describeLastSession(): String {
            val session = lastVpnSession ?: return "none"
            val ageMs = (SystemClock.elapsedRealtime() - session.establishedAtElapsedMs).coerceAtLeast(0L)
            return "active=${session.active} ageMs=$ageMs mtu=${session.mtu} " +
                "requestedTun=${tunName(session.requestedTunImplementation)} " +
                "actualTun=${tunName(session.actualTunImplementation)} " +
                "hasExternalOutbound=${session.hasExternalOutbound} " +
                "includeSelfInVpn=${session.includeSelfInVpn} " +
                "excludeSelfFromVpn=${!session.includeSelfInVpn} " +
                "proxyApps=${session.proxyApps} " +
                "fobosRussianAppBypass=${session.fobosRussianAppBypass} " +
                "directApps=${session.directApps} " +
                "directAppStatus=${session.directAppStatus} " +
                "allowedApps=${session.allowedApps} " +
                "ipv6=${session.ipv6} bypassLan=${session.bypassLan} metered=${session.metered} " +
                session.network
        }

        /**
         * Any value other than the two known constants is shown as UNKNOWN.
         */
        private fun tunName(tunImplementation: Int): String {
            return when (tunImplementation) {
                Key.TUN_IMPLEMENTATION_GVISOR -> "GVISOR"
                Key.TUN_IMPLEMENTATION_SYSTEM -> "SYSTEM"
                else -> "UNKNOWN"
            }
        }

    }

    /**
     * Shared service state; the binder it owns is closed in onDestroy.
     */
    override val data = BaseService.Data(this)
    override val tag = "FobosLinkVpnService"

    override fun createNotification(profileName: String) =
        ServiceNotification(this, profileName, "service-vpn", true)

    /**
     * Created and acquired in acquireWakeLock as a partial wake lock; this class only stores it.
     */
    override var wakeLock: PowerManager.WakeLock? = null

    /**
     * The system binds with the platform VpnService action and must reach the platform binder;
     * every other bind, such as from the app's UI, goes to the base service interface binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return when (intent.action) {
            SERVICE_INTERFACE -> super<BaseVpnService>.onBind(intent)
            else -> super<BaseService.Interface>.onBind(intent)
        }
    }

    /**
     * Holds the established tun descriptor from startVpn. killProcesses checks isInitialized
     * because teardown can run when establish never succeeded.
     */
    lateinit var conn: ParcelFileDescriptor
    /**
     * True only between a successful establish and killProcesses; it decides whether network
     * changes are pushed to the live VPN.
     */
    private var active = false
    private var metered = false
    /**
     * The setter never stores the raw value: the network picker may substitute another network or
     * null, and a rejection is only logged. When the VPN is active, the accepted network is pushed
     * to the system at once. The MTU is recomputed each time but only stored while inactive,
     * because the live interface keeps its MTU.
     */
    @Volatile
    override var underlyingNetwork: Network? = null
        set(value) {
            val oldMtu = activeVpnMtu
            // A VPN or otherwise unsuitable network can be replaced here, so the caller's value
            // and the stored value may differ.
            val accepted = FobosNetworkPicker.bestUnderlyingNetwork(value)
            if (value != null && accepted != value) {
                Logs.w("FOBOS rejected non-underlying network for VPN transport: ${networkSummary(value)}")
            }
            field = accepted
            // Only an established VPN can update its underlying networks; before establish,
            // startVpn passes the value to the Builder itself.
            if (active) setUnderlyingNetworks(underlyingNetworks)
            val newMtu = effectiveVpnMtu(accepted)
            // While inactive, the stored MTU simply follows the network. Even so, startVpn
            // recomputes it from the current network before building.
            if (!active) {
                activeVpnMtu = newMtu
            } else if (accepted != null && oldMtu != newMtu) {
                // Do not call Builder.setMtu on an established VpnService;
                // keep the live interface and let the next startVpn() pick
                // up the new MTU.
                Logs.i("Network MTU changed: $oldMtu -> $newMtu; keeping active VPN session to avoid pause")
            }
        }
    /**
     * Either an array with the single chosen network or null; for setUnderlyingNetworks, null
     * means the system default network.
     */
    private val underlyingNetworks
        get() =
            underlyingNetwork?.let { arrayOf(it) }

    /**
     * The setter call on the next line runs the picker a second time; it is harmless because the
     * picker's result is accepted as-is.
     */
    override suspend fun preInit() {
        // Do not connect to a random first network: it may be VPN/unknown.
        underlyingNetwork = FobosNetworkPicker.bestUnderlyingNetwork()
        Logs.i("FOBOS Link VPN preInit: ${networkSummary(underlyingNetwork)}")
        // Bind the core network to the chosen underlying network.
        val initialNetwork = underlyingNetwork
        if (initialNetwork != null) {
            FobosNetworkPicker.reloadCoreNetwork(initialNetwork, "VPN preInit")
        }
        // Each default-network change passes through the filtering setter, then rebinds the core
        // to the accepted network. Transport keys are then compared to spot a handoff.
        DefaultNetworkListener.start(this) {
            underlyingNetwork = it
            val network = underlyingNetwork ?: return@start
            FobosNetworkPicker.reloadCoreNetwork(network, "VPN network callback")
            val current = transportKey(network)
            // Networks that are neither cellular, wifi nor ethernet give an empty key and leave
            // lastTransportKey as it was, so they can never trigger a reload.
            if (current.isEmpty()) return@start
            // On the first accepted callback previous is null, so it only records the key.
            // Afterwards, wifi followed by cellular reloads the service, and wifi followed by wifi
            // does nothing.
            val previous = lastTransportKey
            // On a transport change (e.g. Wi-Fi -> cellular) reload the service
            // instead of pausing it.
            if (previous != null && previous != current) {
                Logs.i("FOBOS handoff: transport $previous -> $current -> auto reloadService")
                SagerNet.reloadService()
            }
            lastTransportKey = current
        }
    }

    @Volatile
    private var lastTransportKey: String? = null

    /**
     * Checks cellular before wifi, so a network reporting both transports is keyed as cellular. A
     * null network or missing capabilities gives an empty string.
     */
    private fun transportKey(network: Network?): String {
        if (network == null) return ""
        val caps = SagerNet.connectivity.getNetworkCapabilities(network) ?: return ""
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> ""
        }
    }

    /**
     * MTU chosen by the last startVpn, or the one the setter tracks while inactive; used to detect
     * MTU changes for logging.
     */
    private var activeVpnMtu = DEFAULT_MTU

    /**
     * Defaults to the current underlying network. For example, a stored MTU of 1500 on cellular
     * gives 1360, while 1280 stays 1280. With no network, or no capabilities, the stored value is
     * used unchanged.
     */
    private fun effectiveVpnMtu(network: Network? = underlyingNetwork): Int {
        val caps = network?.let { SagerNet.connectivity.getNetworkCapabilities(it) }
        val onCellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        // Cap the MTU at 1360 on cellular networks.
        return if (onCellular) minOf(DataStore.mtu, 1360) else DataStore.mtu
    }

    /**
     * The tun handle whose app traffic is read in persistAppStats; set to null at the end of
     * killProcesses.
     */
    var tun: Tun2ray? = null

    override fun updateStats(stats: AppStats) {
        appStats.add(stats)
    }
    /**
     * Scratch buffer filled through updateStats; persistAppStats clears it before each read, so
     * entries from an earlier read are not counted twice.
     */
    val appStats = mutableListOf<AppStats>()

    /**
     * Does nothing when app traffic statistics are off or no tun exists. The tun receives this
     * object as its listener, so each report lands in appStats. Rows are then merged into the
     * database by uid: unknown uids are created one at a time, and known uids are summed and
     * updated in one batch.
     */
    fun persistAppStats() {
        if (!DataStore.appTrafficStatistics) return
        val t = tun ?: return
        appStats.clear()
        t.readAppTraffics(this)

        val toUpdate = ArrayList<StatsEntity>()
        // Loads every stored row once and keys it by uid, so the loop needs no query per entry.
        val all = SagerDatabase.statsDao.all().associateBy { it.uid }
        for (traffic in appStats) {
            val existsEntity = all[traffic.uid]
            if (existsEntity == null) {
                SagerDatabase.statsDao.create(
                    StatsEntity(
                        uid = traffic.uid,
                        tcpConnections = traffic.tcpConnTotal,
                        udpConnections = traffic.udpConnTotal,
                        uplink = traffic.uplinkTotal,
                        downlink = traffic.downlinkTotal,
                    ),
                )
            } else {
                // Counters accumulate across sessions: a stored uplink of 100 plus a reported
                // total of 40 is saved as 140.
                existsEntity.tcpConnections += traffic.tcpConnTotal
                existsEntity.udpConnections += traffic.udpConnTotal
                existsEntity.uplink += traffic.uplinkTotal
                existsEntity.downlink += traffic.downlinkTotal
                toUpdate += existsEntity
            }
        }

        if (toUpdate.isNotEmpty()) SagerDatabase.statsDao.update(toUpdate)
    }

    /**
     * The interface is built first, so by the time the check below runs, startVpn has already
     * tried to start the embedded core. If sing-box is the active core but failed to start,
     * alive() is false and the regular process launch still runs.
     */
    override suspend fun startProcesses() {
        startVpn()
        // In sing-box mode the embedded core owns the TUN, so the SagerNet
        // process launch is skipped.
        val singBox = FobosActiveCore.isSingBox &&
            FobosSingBoxCoreManager.alive()
        if (!singBox) {
            super.startProcesses()
        } else {
            Logs.i("FOBOS single sing-box core owns the TUN; skipping SagerNet process launch")
        }
    }

    /**
     * Detaches the local resolver before anything is closed. The embedded core is stopped on a
     * daemon thread so this call does not wait for it, and a failure there is swallowed.
     */
    override fun killProcesses() {
        data.proxy?.v2rayPoint?.withLocalResolver(null)
        // Stop the embedded sing-box core on a separate daemon thread.
        if (FobosActiveCore.isSingBox) {
            Thread {
                runCatching { FobosSingBoxCoreManager.stop() }
            }.apply { isDaemon = true; name = "fobos-core-stop" }.start()
        }
        // The tun is closed before the interface descriptor, which is only closed if establish
        // ever assigned it.
        tun?.close()
        if (::conn.isInitialized) conn.close()
        super.killProcesses()

        // Must run while tun is still set, because persistAppStats returns early on a null tun.
        persistAppStats()
        active = false
        // Keeps the last snapshot but marks it inactive, then passes it to the session store; both
        // are null-safe when no session was recorded.
        lastVpnSession = lastVpnSession?.copy(active = false)
        FobosVpnSessionStore.markInactive(lastVpnSession)
        tun = null
        // Unregistering the network listener runs in a coroutine instead of on the calling thread.
        GlobalScope.launch(Dispatchers.Default) { DefaultNetworkListener.stop(this@VpnService) }
        if (instance === this) instance = null
    }

    /**
     * Creates a new partial wake lock on each call and stores it in wakeLock.
     */
    override fun acquireWakeLock() {
        wakeLock = SagerNet.power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "foboslink:vpn").apply {
            acquire()
        }
    }

    /**
     * Only VPN mode with VPN permission already granted goes on to the normal start. If permission
     * is missing, the request activity is launched as a new task. In either of the other cases,
     * including a different service mode, the runner is stopped and the system is told not to
     * restart the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (DataStore.serviceMode == Key.MODE_VPN) {
            if (prepare(this) == null) {
                return super<BaseService.Interface>.onStartCommand(intent, flags, startId)
            }
            startActivity(
                Intent(
                    this,
                    VpnRequestActivity::class.java,
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        stopRunner()
        return Service.START_NOT_STICKY
    }
    /**
     * Called when the system revokes the VPN, for example when another VPN app takes over; the
     * service then stops through the same path as a normal stop.
     */
    override fun onRevoke() = stopRunner()

    /**
     * Closes the binder after the base teardown so bound clients lose their connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        data.binder.close()
    }

    /**
     * Raised when establish returns null; as an expected exception, its message is the localized
     * reboot-required string.
     */
    inner class NullConnectionException : NullPointerException(), BaseService.ExpectedException {
        override fun getLocalizedMessage() = getString(R.string.reboot_required)
    }

    private data class OwnerSwitchProfileResolution(
        val profile: ProxyEntity?,
        val source: String,
    )

    /**
     * Prefers the profile of the running proxy. Otherwise it tries the stored ids in a fixed
     * order: current, selected, started, then the sing-box runtime id. It returns the first one
     * that loads, or null with source "unresolved".
     */
    private fun resolveOwnerSwitchProfile(): OwnerSwitchProfileResolution {
        data.proxy?.profile?.let {
            return OwnerSwitchProfileResolution(it, "data.proxy")
        }

        val candidates = listOf(
            "currentProfile" to DataStore.currentProfile,
            "selectedProxy" to DataStore.selectedProxy,
            "startedProfile" to DataStore.startedProfile,
            "singBoxRuntimeProfile" to DataStore.fobosSingBoxRuntimeProfileId,
        )

        /**
         * Keeps each id from being queried twice: with current=5, selected=5 and started=0, only
         * id 5 is looked up, once, and 0 is skipped as invalid.
         */
        val seen = LinkedHashSet<Long>()
        for ((source, profileId) in candidates) {
            if (profileId <= 0L || !seen.add(profileId)) continue
            // A failing lookup is treated like a missing row, so the next candidate is tried.
            val entity = runCatching { SagerDatabase.proxyDao.getById(profileId) }.getOrNull()
            if (entity != null) {
                return OwnerSwitchProfileResolution(entity, source)
            }
        }

        return OwnerSwitchProfileResolution(null, "unresolved")
    }

    /**
     * Builds a log string; unlike transportKey it lists every transport present, joined with "+",
     * and reports "unknown" when none of the checked ones apply or the capabilities are missing.
     */
    private fun networkSummary(network: Network?): String {
        if (network == null) return "network=none"
        val caps = SagerNet.connectivity.getNetworkCapabilities(network)
        val transports = buildList {
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("wifi")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("cellular")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("ethernet")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true) add("bluetooth")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("vpn")
        }.ifEmpty { listOf("unknown") }
        // Missing capabilities read as false and 0 kbps rather than failing.
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val notVpn = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
        val down = caps?.linkDownstreamBandwidthKbps ?: 0
        val up = caps?.linkUpstreamBandwidthKbps ?: 0
        return "network=${transports.joinToString("+")} validated=$validated notVpn=$notVpn " +
            "down=${down}kbps up=${up}kbps"
    }

    /**
     * Builds and establishes the interface, records the session, and in sing-box mode hands the
     * descriptor to the embedded core. Addresses, routes, app rules, DNS and proxy settings must
     * all be set on the Builder before establish; the live interface is not changed afterwards.
     */
    private fun startVpn() {
        instance = this
        // The MTU comes from the current network and is saved so later network callbacks can
        // compare against it.
        val mtu = effectiveVpnMtu()
        activeVpnMtu = mtu

        metered = DataStore.meteredNetwork

        val builder = Builder()
            .setConfigureIntent(SagerNet.configureIntent(this))
            .setSession(getString(R.string.app_name))
            .setMtu(mtu)

        // The IPv4 client address is always added; the IPv6 one only when enabled, and the IPv6
        // routes below follow the same flag.
        builder.addAddress(PRIVATE_VLAN4_CLIENT, PRIVATE_VLAN4_CLIENT_PREFIX)
        if (DataStore.enableVPNInterfaceIPv6Address) {
            builder.addAddress(PRIVATE_VLAN6_CLIENT, PRIVATE_VLAN6_CLIENT_PREFIX)
        }

        // With LAN bypass, only the listed public ranges are routed into the tunnel. Without it,
        // the default routes below send everything in.
        if (DataStore.bypassLan) {
            // A custom comma-separated route list replaces the built-in list entirely, including
            // the DNS and fake-DNS routes the built-in branch adds. Each entry must parse as a
            // subnet, or the non-null assertion throws and startVpn fails.
            val ipv4Routes = DataStore.experimentalFlagsProperties.getProperty("tunIPv4RouteAddress")
            if (ipv4Routes != null) {
                ipv4Routes.split(",").forEach {
                    val subnet = Subnet.fromString(it)!!
                    builder.addRoute(subnet.address.hostAddress!!, subnet.prefixSize)
                }
            } else {
                resources.getStringArray(R.array.bypass_private_route).forEach {
                    val subnet = Subnet.fromString(it)!!
                    builder.addRoute(subnet.address.hostAddress!!, subnet.prefixSize)
                }
                // The virtual DNS address is routed as a single /32 host so DNS queries to it
                // enter the tunnel even with private ranges bypassed.
                if (PRIVATE_VLAN4_DNS.isNotEmpty()) {
                    builder.addRoute(PRIVATE_VLAN4_DNS, 32)
                }
                if (DataStore.enableFakeDns) {
                    builder.addRoute(FAKEDNS_VLAN4_CLIENT, FAKEDNS_VLAN4_CLIENT_PREFIX)
                }
            }
            if (DataStore.enableVPNInterfaceIPv6Address) {
                val ipv6Routes = DataStore.experimentalFlagsProperties.getProperty("tunIPv6RouteAddress")
                if (ipv6Routes != null) {
                    ipv6Routes.split(",").forEach {
                        val subnet = Subnet.fromString(it)!!
                        builder.addRoute(subnet.address.hostAddress!!, subnet.prefixSize)
                    }
                } else {
                    // Routes only the global unicast block, so local and private IPv6 ranges stay
                    // outside the tunnel.
                    builder.addRoute("2000::", 3)
                    if (DataStore.enableFakeDns) {
                        builder.addRoute(FAKEDNS_VLAN6_CLIENT, FAKEDNS_VLAN6_CLIENT_PREFIX)
                    }
                }
            }
        } else {
            builder.addRoute("0.0.0.0", 0)
            if (DataStore.enableVPNInterfaceIPv6Address) {
                builder.addRoute("::", 0)
            }
        }

        // Uses the network already filtered by the picker; null lets the system use its default
        // network.
        builder.setUnderlyingNetworks(underlyingNetworks)

        builder.setMetered(metered)

        val proxyApps = DataStore.proxyApps
        val tunImplementation = DataStore.tunImplementation
        // True when any chain entry of the current proxy config needs an external process; with no
        // proxy or config this is false.
        val hasExternalOutbound = data.proxy?.config?.index?.any { entry ->
            entry.chain.values.any { it.needExternal() }
        } == true
        // A requested SYSTEM tun is replaced by GVISOR whenever an external outbound exists;
        // GVISOR requests pass through unchanged.
        val effectiveTunImplementation = if (tunImplementation == Key.TUN_IMPLEMENTATION_SYSTEM &&
            hasExternalOutbound
        ) {
            Key.TUN_IMPLEMENTATION_GVISOR
        } else {
            tunImplementation
        }
        // The app itself is routed through the VPN only with the system tun and no external
        // outbound. In every other case it is kept out of the VPN.
        val includeSelfInVpn = effectiveTunImplementation == Key.TUN_IMPLEMENTATION_SYSTEM &&
            !hasExternalOutbound
        // Insertion-ordered sets drop duplicate package names while keeping the order in which
        // they are applied to the Builder.
        val disallowedApplications = LinkedHashSet<String>()
        val builderAllowedApplications = LinkedHashSet<String>()

        if (proxyApps) {
            val bypassMode = DataStore.bypass
            val appRules = DataStore.individual
                .split('\n')
                .filter { it.isNotEmpty() }
                .toMutableSet()
            // Whichever list mode is used, the xor makes the app's own presence in the VPN equal
            // includeSelfInVpn. In bypass mode with self excluded, the package joins the
            // disallowed list. In allow-list mode with self included, it joins the allowed list.
            // In the other two cases it is removed from the rules.
            if (bypassMode xor includeSelfInVpn) {
                appRules += packageName
            } else {
                appRules -= packageName
            }

            if (bypassMode) {
                disallowedApplications.addAll(appRules)
            } else {
                builderAllowedApplications.addAll(appRules)
            }
        } else {
            if (!includeSelfInVpn) {
                disallowedApplications.add(packageName)
            }
        }

        // In allow-list mode the disallowed set stays empty, which matters because the platform
        // Builder rejects mixing allowed and disallowed applications. The built-in direct packages
        // are added only outside that mode.
        val hasExplicitVpnApps = proxyApps && !DataStore.bypass
        if (DataStore.fobosRussianAppBypass && !hasExplicitVpnApps) {
            disallowedApplications.addAll(FobosRoutingDefaults.builtInDirectAppPackages)
        }

        // Packages that are not installed throw NameNotFoundException and are skipped, so the
        // counts below reflect what was really applied.
        var allowedApplicationCount = 0
        builderAllowedApplications.forEach {
            try {
                builder.addAllowedApplication(it)
                allowedApplicationCount++
            } catch (e: PackageManager.NameNotFoundException) {
                Logs.w(e)
            }
        }
        val appliedDisallowedApplications = LinkedHashSet<String>()
        var missingDisallowedApplicationCount = 0
        // Missing disallowed packages are only counted, not logged, and the status string compares
        // the requested set with the applied one.
        disallowedApplications.forEach {
            try {
                builder.addDisallowedApplication(it)
                appliedDisallowedApplications.add(it)
            } catch (e: PackageManager.NameNotFoundException) {
                missingDisallowedApplicationCount++
            }
        }
        val directAppBypassStatus = FobosRoutingDefaults.directAppBypassStatus(
            disallowedApplications,
            appliedDisallowedApplications,
        )
        Logs.i(
            "FOBOS direct app bypass status: requested=${disallowedApplications.size} " +
                "applied=${appliedDisallowedApplications.size} " +
                "missing=$missingDisallowedApplicationCount $directAppBypassStatus",
        )

        // The IPv4 DNS server is added only when non-empty. The IPv6 one is added only when
        // configured, since it has no default.
        if (PRIVATE_VLAN4_DNS.isNotEmpty()) {
            builder.addDnsServer(PRIVATE_VLAN4_DNS)
        }
        if (!PRIVATE_VLAN6_DNS.isNullOrEmpty()) {
            builder.addDnsServer(PRIVATE_VLAN6_DNS)
        }

        // The system HTTP proxy points at the local HTTP port only when both flags are set; the
        // exception list, when present, is split by line or comma.
        if (DataStore.appendHttpProxy && DataStore.requireHttp) {
            if (DataStore.httpProxyException.isNotEmpty()) {
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy(
                        "127.0.0.1",
                        DataStore.httpPort,
                        DataStore.httpProxyException.listByLineOrComma(),
                    ),
                )
            } else {
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy(
                        "127.0.0.1",
                        DataStore.httpPort,
                    ),
                )
            }
        }

        // Lets apps choose to bypass the VPN when the setting allows it; the established interface
        // cannot change this later.
        if (DataStore.allowAppsBypassVpn) builder.allowBypass()

        // A null result from establish becomes NullConnectionException, so nothing below runs
        // without a descriptor.
        conn = builder.establish() ?: throw NullConnectionException()

        // Зафиксировать, включён ли системный kill-switch
        // (Always-on VPN + Block connections without VPN).
        runCatching {
            // Reading these flags may throw on some platform versions; runCatching keeps that from
            // aborting startup, and in that case the stored lockdown flag is left unchanged.
            val lockdown = isLockdownEnabled
            DataStore.fobosLockdownOn = lockdown
            Logs.i("FOBOS killswitch: alwaysOn=${isAlwaysOn} lockdown=$lockdown " +
                "allowBypass=${DataStore.allowAppsBypassVpn}")
        }

        // From here the network setter pushes changes to the live VPN, and the snapshot records
        // what was actually applied, not what was requested.
        active = true
        lastActualTunImplementation = effectiveTunImplementation
        val session = LastVpnSession(
            active = true,
            establishedAtElapsedMs = SystemClock.elapsedRealtime(),
            mtu = mtu,
            requestedTunImplementation = tunImplementation,
            actualTunImplementation = effectiveTunImplementation,
            hasExternalOutbound = hasExternalOutbound,
            includeSelfInVpn = includeSelfInVpn,
            proxyApps = proxyApps,
            fobosRussianAppBypass = DataStore.fobosRussianAppBypass,
            directApps = appliedDisallowedApplications.size,
            directAppStatus = directAppBypassStatus,
            allowedApps = allowedApplicationCount,
            ipv6 = DataStore.enableVPNInterfaceIPv6Address,
            bypassLan = DataStore.bypassLan,
            metered = metered,
            network = networkSummary(underlyingNetwork),
        )
        // The in-memory snapshot and the persisted copy are written together so both describe the
        // same session.
        lastVpnSession = session
        FobosVpnSessionStore.persist(session)
        Logs.i(
            "FOBOS Link VPN established: mtu=$mtu " +
                "actualTun=${tunName(effectiveTunImplementation)} " +
                "requestedTun=${tunName(tunImplementation)} " +
                "hasExternalOutbound=$hasExternalOutbound " +
                "includeSelfInVpn=$includeSelfInVpn " +
                "excludeSelfFromVpn=${!includeSelfInVpn} " +
                "proxyApps=$proxyApps " +
                "fobosRussianAppBypass=${DataStore.fobosRussianAppBypass} " +
                "directApps=${appliedDisallowedApplications.size} " +
                "directAppStatus=$directAppBypassStatus " +
                "ipv6=${DataStore.enableVPNInterfaceIPv6Address} " +
                "bypassLan=${DataStore.bypassLan} metered=$metered " +
                networkSummary(underlyingNetwork),
        )

        // FOBOS single-core: передаём embedded sing-box реальный TUN fd.
        if (FobosActiveCore.isSingBox) {
            // The profile is resolved before the remote config is fetched; it is needed later for
            // the cloned bean.
            val ownerSwitchProfile = resolveOwnerSwitchProfile().profile

            // Параметры из серверного конфига; при ошибке получения — null.
            val remoteConfigJson = runCatching { FobosRemoteConfig.resolveConfigJson() }.getOrNull()
            // Each apply call gets null for every field when the remote config could not be
            // fetched, and the same happens for the overrides set just below.
            FobosSingBoxConfigBuilder.applyVideoCreds(
                remoteConfigJson?.let { FobosRemoteConfig.extractVideoCreds(it) },
            )
            FobosSingBoxConfigBuilder.applySplitLists(
                remoteConfigJson?.let { FobosRemoteConfig.extractSplitDirect(it) },
                remoteConfigJson?.let { FobosRemoteConfig.extractSplitQuicReject(it) },
                remoteConfigJson?.let { FobosRemoteConfig.extractSplitDirectCellular(it) },
            )
            FobosSingBoxConfigBuilder.applyServerRouting(
                remoteConfigJson?.let { FobosRemoteConfig.extractForceProxy(it) },
                remoteConfigJson?.let { FobosRemoteConfig.extractForceDirect(it) },
                remoteConfigJson?.let { FobosRemoteConfig.extractMtu(it) },
            )
            // Overrides on the routing and streaming objects are replaced on every start, so a
            // failed fetch resets them to null.
            FobosRoutingDefaults.serverRuDirectOverride =
                remoteConfigJson?.let { FobosRemoteConfig.extractRuDirect(it) }
            FobosRoutingDefaults.serverRuAppsOverride =
                remoteConfigJson?.let { FobosRemoteConfig.extractRuApps(it) }
            FobosStreamingMediaProfile.serverTgDomainsOverride =
                remoteConfigJson?.let { FobosRemoteConfig.extractTgDomains(it) }
            FobosStreamingMediaProfile.serverTgIpsOverride =
                remoteConfigJson?.let { FobosRemoteConfig.extractTgIps(it) }
            FobosSingBoxConfigBuilder.applyEndpoints(
                remoteConfigJson?.let { FobosRemoteConfig.extractServer(it) },
                remoteConfigJson?.let { FobosRemoteConfig.extractSni(it) },
                remoteConfigJson?.let { FobosRemoteConfig.extractRealityPubkey(it) },
                remoteConfigJson?.let { FobosRemoteConfig.extractRealityShortid(it) },
            )
            // Пороги URLTest с сервера (interval/tolerance/interrupt_exist_connections).
            FobosSingBoxConfigBuilder.applyUrltest(
                remoteConfigJson?.let { FobosRemoteConfig.extractUrltestInterval(it) },
                remoteConfigJson?.let { FobosRemoteConfig.extractUrltestTolerance(it) },
                remoteConfigJson?.let { FobosRemoteConfig.extractUrltestInterrupt(it) },
            )

            // Текущая транспортная сеть для адаптивного хранилища маршрутов.
            val caps = SagerNet.connectivity
                .getNetworkCapabilities(FobosNetworkPicker.bestUnderlyingNetwork())
            // Checks wifi before cellular, the opposite of transportKey, so a network with both
            // transports is keyed as wifi here. Any other transport, or missing capabilities,
            // gives an empty key.
            FobosAdaptiveRouteStore.currentNetworkKey = when {
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
                else -> ""
            }

            // Клон NaiveBean с серверными кредами и выбранной локацией;
            // профиль в базе не меняется. При ошибке используется исходный профиль.
            val serverProfile = if (ownerSwitchProfile != null) {
                // Only a NaiveBean profile is cloned and edited, and the stored profile is never
                // written back. Any exception in this block falls back to the unchanged profile.
                runCatching {
                    val original = ownerSwitchProfile.requireBean() as? NaiveBean
                    val bean = original?.clone()
                    if (bean != null) {
                        // Credentials count as usable if the cloned bean already has a password or
                        // the remote config supplies credentials. A blank SNI from the server
                        // leaves the bean's SNI as it is.
                        var hasUsableCreds = !bean.password.isNullOrBlank()
                        if (remoteConfigJson != null) {
                            val creds = FobosRemoteConfig.extractNaiveCreds(remoteConfigJson)
                            if (creds != null) {
                                bean.serverAddress = creds.server
                                bean.serverPort = creds.port
                                bean.username = creds.username
                                bean.password = creds.password
                                creds.sni?.let { if (it.isNotBlank()) bean.sni = it }
                                hasUsableCreds = true
                                Logs.i("FOBOS single sing-box core: applied server-driven creds (cloned, not persisted)")
                            }
                        }
                        // The effective location (the fastest one in auto mode) is applied after
                        // server creds, so its host, port and SNI win over theirs.
                        val loc = FobosServers.effective()
                        if (loc != null) {
                            bean.serverAddress = loc.host
                            bean.serverPort = loc.port
                            bean.sni = loc.sni
                            Logs.i("FOBOS single sing-box core: location -> ${loc.name} (${loc.host}:${loc.port})")
                        }
                        // Missing credentials are only logged; startup continues with the bean as
                        // it is.
                        if (!hasUsableCreds) {
                            Logs.w("FOBOS single sing-box core: no usable credentials (empty password) — token re-import needed")
                        }
                        // The returned profile is a copy carrying the edited bean, so the profile
                        // object from the database is left as it was.
                        ownerSwitchProfile.copy().also { it.naiveBean = bean }
                    } else {
                        ownerSwitchProfile
                    }
                }.getOrElse { ownerSwitchProfile }
            } else {
                null
            }
            // A preview that throws, or that reports itself unsupported, counts as no config.
            val preview = serverProfile?.let {
                runCatching { FobosSingBoxConfigBuilder.buildPreview(it) }.getOrNull()?.takeIf { p -> p.supported }
            }
            // Configs are tried in list order as (source, json) pairs; only the local preview is
            // added here.
            val configs = buildList {
                if (preview != null) add("local-proven" to preview.configJson)
            }
            // With no config the method returns with the interface still established and no core
            // attached to it.
            if (configs.isEmpty()) {
                Logs.e("FOBOS single sing-box core: no config available (profileId=${ownerSwitchProfile?.id ?: -1L} remoteEnabled=${FobosRemoteConfig.isEnabled()}); VPN cannot route")
                return
            }
            // The first config that reports started ends the method. A throw or a not-started
            // result is logged and the next config is tried.
            for ((source, configJson) in configs) {
                val result = runCatching {
                    FobosSingBoxCoreManager.start(conn.fileDescriptor, configJson)
                }.onFailure {
                    Logs.e("FOBOS single sing-box core: start[$source] threw: ${it.message}", it)
                }.getOrNull()
                if (result?.started == true) {
                    Logs.i("FOBOS single sing-box core: started via $source reason=${result.reason}")
                    return
                }
                Logs.w("FOBOS single sing-box core: source=$source did not start (reason=${result?.reason}); trying next")
            }
            // Reached only when every config failed; the established interface stays open.
            Logs.e("FOBOS single sing-box core: failed to start from all sources")
        }
    }

}
