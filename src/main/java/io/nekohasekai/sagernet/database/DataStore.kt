/*
 * Keeps every app setting as a property that reads and writes one SharedPreferences-backed store,
 * so each access goes straight to storage and nothing is cached in the object. Each delegate class
 * below turns a property access into a get or put on `configurationStore`, keyed by the property's
 * name. The store is built on first use and rebuilt only when the Application context changes.
 * `initGlobal` and the group helpers read the stored values and `SagerDatabase` together. The gate
 * methods write two preferences and then persist a mirror snapshot, returning a summary that shows
 * both.
 */
package io.nekohasekai.sagernet.database

import android.content.Context
import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.preference.SharedPreferenceDataStore
import io.nekohasekai.sagernet.ktx.app
import java.io.StringReader
import java.util.Properties
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings. Each member is persisted in [configurationStore] under its own name (only
 * [bypass] is stored under "bypassMode", the key the main screen's change listener watches).
 * Defaults are the values the runtime guard enforces, or the deployment constants, or zero,
 * false and empty.
 */
object DataStore {

    /**
     * Volatile so the lock-free read in `configurationStore` sees a pair fully published by
     * another thread. The pair ties each store to the context it was built from.
     */
    @Volatile
    private var boundStore: Pair<Context, SharedPreferenceDataStore>? = null

    /** Bound to the running Application (a new one, as in tests, gets its own store). */
    val configurationStore: SharedPreferenceDataStore
        get() {
            // `app` is read once, so both checks below compare against the same context.
            val context = app
            // Fast path without locking: the cached store is reused only when it was built for
            // this exact context instance.
            boundStore?.let { if (it.first === context) return it.second }
            return synchronized(this) {
                // Checked again under the lock, so two threads racing past the fast path build at
                // most one store for a context. A different context replaces the cached pair.
                boundStore?.takeIf { it.first === context }?.second ?: SharedPreferenceDataStore(
                    context.getSharedPreferences("configuration", Context.MODE_PRIVATE),
                ).also { boundStore = context to it }
            }
        }

    /**
     * When `key` is null the property name is the key. `bypass` is the only member here that
     * passes an explicit key.
     */
    private class BooleanPref(val key: String?, val default: Boolean) : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            configurationStore.getBoolean(key ?: property.name, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) =
            configurationStore.putBoolean(key ?: property.name, value)
    }

    /**
     * Keyed by the property name, so renaming a property changes the stored key and loses its
     * saved value.
     */
    private class IntPref(val default: Int) : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            configurationStore.getInt(property.name, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) =
            configurationStore.putInt(property.name, value)
    }

    private class LongPref(val default: Long) : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            configurationStore.getLong(property.name, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) =
            configurationStore.putLong(property.name, value)
    }

    /**
     * `default` is returned only when the store has no value for the key. Any stored string,
     * whatever it contains, is returned as is.
     */
    private class StringPref(val default: String) : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            configurationStore.getString(property.name) ?: default

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) =
            configurationStore.putString(property.name, value)
    }

    /**
     * Has no default: the getter returns whatever `getString` gives, so the caller must handle
     * null.
     */
    private class NullableStringPref : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            configurationStore.getString(property.name)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) =
            configurationStore.putString(property.name, value)
    }

    /**
     * The factories default to false, 0, 0L and empty, so a bare `bool()` or `int()` means "unset
     * reads as zero or false".
     */
    private fun bool(default: Boolean = false, key: String? = null) = BooleanPref(key, default)
    private fun int(default: Int = 0) = IntPref(default)
    private fun long(default: Long = 0L) = LongPref(default)
    private fun string(default: String = "") = StringPref(default)

    // Profile and group selection.
    var selectedProxy by long()
    var currentProfile by long()
    var startedProfile by long()
    var selectedGroup by long()

    // Service and VPN interface.
    var serviceMode by string(Key.MODE_VPN)
    var routeMode by int(0)
    var tunImplementation by int(Key.TUN_IMPLEMENTATION_SYSTEM)
    /**
     * Defaults to the VPN service's own constant, so an unset value matches what the service uses.
     */
    var mtu by int(VpnService.DEFAULT_MTU)
    var meteredNetwork by bool()
    var enableVPNInterfaceIPv6Address by bool(true)
    var bypassLan by bool()
    var proxyApps by bool(false)
    var bypass by bool(true, key = "bypassMode")
    var individual by string()
    var allowAppsBypassVpn by bool(false)
    var appendHttpProxy by bool(false)
    var httpProxyException by string()
    /**
     * `experimentalFlagsProperties` parses this again on every access, so a change is seen on the
     * next read without any reload.
     */
    var experimentalFlags by string()
    var fobosLockdownOn by bool()
    var enableFakeDns by bool(false)
    var acquireWakeLock by bool(false)
    var speedInterval by int()
    var profileTrafficStatistics by bool(false)
    var appTrafficStatistics by bool(false)
    var fabStyle by int()

    /** [experimentalFlags] read as java.util.Properties text. */
    val experimentalFlagsProperties: Properties
        get() = Properties().apply { load(StringReader(experimentalFlags)) }

    // DNS and routing strategy.
    var remoteDns by string(FobosDeployment.REMOTE_DNS)
    var directDns by string(FobosDeployment.DIRECT_DNS)
    var bootstrapDns by string()
    /**
     * Both DNS query strategies default to "UseIPv4" until the user changes them.
     */
    var remoteDnsQueryStrategy by string("UseIPv4")
    var directDnsQueryStrategy by string("UseIPv4")
    var useLocalDnsAsDirectDns by bool(false)
    var useLocalDnsAsBootstrapDns by bool()
    var enableDnsRouting by bool(true)
    var hijackDns by bool(false)
    var requireDnsInbound by bool(false)
    var hosts by string()
    /**
     * All four domain strategies default to "AsIs".
     */
    var domainStrategy by string("AsIs")
    var outboundDomainStrategy by string("AsIs")
    var outboundDomainStrategyForDirect by string("AsIs")
    var outboundDomainStrategyForServer by string("AsIs")

    // Local inbounds, legacy and debug.
    var socksPort by int(2080)
    var httpPort by int()
    var localDNSPort by int()
    var requireHttp by bool(false)
    var requireTransproxy by bool(false)
    var allowAccess by bool(false)
    var trafficSniffing by bool(false)
    var destinationOverride by bool(false)
    var enableFragment by bool(false)
    var enableFragmentForDirect by bool(false)
    var fragmentMethod by int()
    var interruptReusedConnections by bool(false)
    var enableDebug by bool(false)
    var logLevel by int(0)
    var enablePcap by bool(false)
    var pprofServer by string()
    var connectionTestURL by string()
    var providerRootCA by int()

    // FOBOS features.
    var fobosRouteBrain by bool(true)
    var fobosSelfHealingTunnel by bool(false)
    var fobosRussianAppBypass by bool(true)
    var fobosDirectRuServices by bool(true)
    var fobosDirectBanks by bool(true)
    var fobosDirectMarketplaces by bool(true)
    var fobosDirectMedia by bool(true)
    var fobosProblemSites by string()
    var fobosLearnedProxyDomains by string()
    var fobosLearnedDirectDomains by string()
    var fobosQualityEngine by bool(false)
    var fobosBestIpCdnBrain by bool(false)
    /**
     * Gates `fobosQualityEngineRuntimeEnabled` and `fobosBestIpCdnBrainRuntimeEnabled`. While it
     * is false, both read false whatever their own settings say.
     */
    var fobos04ExperimentalEnabled by bool()
    var fobosSingBoxExperimentalEnabled by bool()
    /**
     * Written only by `armGate` and `disarmGate` below, always together with
     * `fobosSingBoxRuntimeProfileId`.
     */
    var fobosUseSingBoxRuntimeEnabled by bool()
    var fobosSingBoxRuntimeProfileId by long()
    var fobosRemoteToken by string()
    /**
     * Reads null until a value has been stored.
     */
    var fobosLocationId by NullableStringPref()
    var fobosLocationAuto by bool()

    /** The setting takes effect only with the hidden 0.4 experimental flag. */
    val fobosQualityEngineRuntimeEnabled: Boolean
        get() = fobosQualityEngine && fobos04ExperimentalEnabled

    /**
     * Same rule as the quality engine: for example, `fobosBestIpCdnBrain` = true with the 0.4 flag
     * false gives false.
     */
    val fobosBestIpCdnBrainRuntimeEnabled: Boolean
        get() = fobosBestIpCdnBrain && fobos04ExperimentalEnabled

    /**
     * Called once the store is bound to a preference screen, before its XML is inflated: writes
     * the defaults of the members the screens show, so each widget starts from DataStore's value.
     */
    fun initGlobal() {
        // A null from the store means the key is absent. Assigning the property to itself reads
        // the delegate default and writes it back, so the key then exists.
        if (configurationStore.getString("serviceMode") == null) serviceMode = serviceMode
        // Must test "bypassMode", not "bypass", because that is the key `bypass` is stored under.
        if (configurationStore.getBoolean("bypassMode") == null) bypass = bypass
        if (configurationStore.getBoolean("proxyApps") == null) proxyApps = proxyApps
        // Same self-assignment for the five FOBOS direct-route toggles, each of which defaults to
        // true here.
        if (configurationStore.getBoolean("fobosRussianAppBypass") == null) fobosRussianAppBypass = fobosRussianAppBypass
        if (configurationStore.getBoolean("fobosDirectRuServices") == null) fobosDirectRuServices = fobosDirectRuServices
        if (configurationStore.getBoolean("fobosDirectBanks") == null) fobosDirectBanks = fobosDirectBanks
        if (configurationStore.getBoolean("fobosDirectMarketplaces") == null) fobosDirectMarketplaces = fobosDirectMarketplaces
        if (configurationStore.getBoolean("fobosDirectMedia") == null) fobosDirectMedia = fobosDirectMedia
    }

    /** The selected group, or else the first group; 0 when there is none. */
    fun currentGroupId(): Long {
        val selected = selectedGroup
        // The stored selection is used only if it is positive and its group still exists. For
        // example, a selected group 7 that was deleted falls through to the first group.
        if (selected > 0L && SagerDatabase.groupDao.getById(selected) != null) return selected
        // Takes the first group in the order `allGroups` returns them. Gives 0 only when no groups
        // exist at all.
        return SagerDatabase.groupDao.allGroups().firstOrNull()?.id ?: 0L
    }

    /**
     * The group that receives imported profiles: the current one unless it is a subscription,
     * whose profiles the subscription owns; then the ungrouped group, created when missing.
     */
    fun selectedGroupForImport(): Long {
        val current = SagerDatabase.groupDao.getById(currentGroupId())
        // Type 1 marks a subscription group, so imports never land in a group whose profiles a
        // subscription owns.
        if (current != null && current.type != 1) return current.id
        // Reuses the first ungrouped group if one exists.
        SagerDatabase.groupDao.allGroups().find { it.ungrouped }?.let { return it.id }
        // Creates the group through the DAO directly, not through `GroupManager`, so
        // `GroupManager.userInterface` gets no `onGroupAdded` call for it. Returns the new id.
        return SagerDatabase.groupDao.createGroup(ProxyGroup(ungrouped = true))
    }

    // The one-profile sing-box gate. Its durable state is FobosSingBoxRuntimeGateMirror (armed,
    // profile id, time); the two hidden flags are kept alongside for the summaries.

    fun fobosSingBoxRuntimeAllowedForProfile(profileId: Long): Boolean =
        fobosUseSingBoxRuntimeEnabled && FobosSingBoxRuntimeGateMirror.isAllowedForProfile(profileId)

    /**
     * Same arming as the manual-proof path below; only the source tag passed to the mirror
     * differs.
     */
    fun fobosArmSingBoxRuntimeGateForProfile(profileId: Long): String =
        armGate(profileId, "datastore-singbox-gate")

    fun fobosDisarmSingBoxRuntimeGate(): String = disarmGate("datastore-singbox-gate")

    fun fobosArmSingleOwnerManualProofForProfile(profileId: Long, source: String): String =
        armGate(profileId, source)

    /**
     * Has the same effect as `fobosDisarmSingBoxRuntimeGate`; only the recorded source differs.
     */
    fun fobosDisarmSingleOwnerManualProof(): String = disarmGate("datastore-manual-proof")

    private fun armGate(profileId: Long, source: String): String {
        // Both preferences are written before the mirror is persisted, so `gateSummary` reports
        // the new values.
        fobosUseSingBoxRuntimeEnabled = true
        fobosSingBoxRuntimeProfileId = profileId
        return gateSummary(FobosSingBoxRuntimeGateMirror.persistArmed(profileId, source))
    }

    private fun disarmGate(source: String): String {
        // Captured before it is zeroed, so the mirror records which profile had been armed.
        val previous = fobosSingBoxRuntimeProfileId
        fobosUseSingBoxRuntimeEnabled = false
        fobosSingBoxRuntimeProfileId = 0L
        return gateSummary(FobosSingBoxRuntimeGateMirror.persistDisarmed(previous, source))
    }

    /**
     * Reads the two preferences at call time and appends the snapshot's own description.
     */
    private fun gateSummary(snapshot: FobosSingBoxRuntimeGateMirror.Snapshot): String =
        "useSingBoxRuntime=$fobosUseSingBoxRuntimeEnabled singBoxRuntimeProfileId=$fobosSingBoxRuntimeProfileId " +
            snapshot.describe()
}
