/*
 * Turns a Naive profile, plus remotely supplied settings, into the embedded core's JSON config.
 * The config has a TUN inbound, a local SOCKS inbound, proxy, video and direct outbounds, and
 * ordered route and DNS rules. The apply calls store those settings in volatile fields, which
 * every later buildPreview reads. buildPreview returns a Preview holding either the indented
 * config or an empty config with the reason the profile cannot run. Routing entries pass through
 * RuleLists, which sorts the app's notation into the core's rule fields. Each build records a
 * one-line outcome, which diagnosticSummary reports together with the current settings.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.ktx.listByLineOrComma
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the embedded core's JSON configuration for a profile. The remote config's fields arrive
 * through the apply* calls before each build and stay until the next call (null = default).
 */
object FobosSingBoxConfigBuilder {

    /**
     * When supported is false, configJson is empty and reason says why. When it is true, reason is
     * a short summary of the build.
     */
    data class Preview(
        val supported: Boolean,
        val configJson: String,
        val reason: String,
    )

    private const val TAG_TUN = "tun-in"
    private const val TAG_SOCKS = "socks-in"
    private const val TAG_PROXY = "proxy"
    private const val TAG_DIRECT = "direct"
    private const val TAG_VIDEO = "hy2video"
    private const val TAG_VIDEO_HY2 = "video-hy2"
    private const val TAG_VIDEO_VLESS = "video-vless"
    private const val TAG_DNS_REMOTE = "dns-remote"
    private const val TAG_DNS_DIRECT = "dns-direct"

    /** The video route (googlevideo.com -> hy2video) that the layered probe checks. */
    private val videoDomains = listOf("domain:googlevideo.com")

    /**
     * Each field is replaced as a whole by its apply call. Volatile so that a build on another
     * thread sees the latest values.
     */
    @Volatile private var videoCreds: FobosRemoteConfig.VideoCreds? = null
    @Volatile private var splitDirect: Array<String>? = null
    @Volatile private var splitQuicReject: Array<String>? = null
    @Volatile private var splitDirectCellular: Array<String>? = null
    @Volatile private var forceProxy: Array<String>? = null
    @Volatile private var forceDirect: Array<String>? = null
    @Volatile private var mtuOverride: Int? = null
    @Volatile private var endpointServer: String? = null
    @Volatile private var endpointSni: String? = null
    @Volatile private var realityPubkey: String? = null
    @Volatile private var realityShortid: String? = null
    @Volatile private var urltestInterval: String? = null
    @Volatile private var urltestTolerance: Int? = null
    @Volatile private var urltestInterrupt: Boolean? = null
    @Volatile private var lastBuild: String = "none"

    fun applyVideoCreds(creds: FobosRemoteConfig.VideoCreds?) {
        videoCreds = creds
    }

    /**
     * Each call replaces all three lists; null clears a list.
     */
    fun applySplitLists(direct: Array<String>?, quicReject: Array<String>?, directCellular: Array<String>?) {
        splitDirect = direct
        splitQuicReject = quicReject
        splitDirectCellular = directCellular
    }

    fun applyServerRouting(forceProxy: Array<String>?, forceDirect: Array<String>?, mtu: Int?) {
        this.forceProxy = forceProxy
        this.forceDirect = forceDirect
        mtuOverride = mtu
    }

    fun applyEndpoints(server: String?, sni: String?, realityPubkey: String?, realityShortid: String?) {
        endpointServer = server
        endpointSni = sni
        this.realityPubkey = realityPubkey
        this.realityShortid = realityShortid
    }

    fun applyUrltest(interval: String?, tolerance: Int?, interrupt: Boolean?) {
        urltestInterval = interval
        urltestTolerance = tolerance
        urltestInterrupt = interrupt
    }

    fun buildPreview(profile: ProxyEntity): Preview {
        // A profile whose bean cannot be read counts as unsupported, just like any non-Naive type.
        val bean = runCatching { profile.requireBean() }.getOrNull()
        if (bean !is NaiveBean) {
            return unsupported("unsupported profile type ${profile.displayType()}: only Naive profiles run in the core")
        }
        val server = bean.serverAddress?.trim().orEmpty()
        val port = bean.serverPort ?: 0
        // A missing port becomes 0 above, so it fails this range check along with 65536 and above.
        if (server.isEmpty() || port !in 1..65535) {
            return unsupported("naive profile has no server address or port")
        }
        // Falls back to the server address when the SNI is unset or blank; for example, server a.b
        // with no sni gives server_name a.b.
        val sni = bean.sni?.trim().orEmpty().ifEmpty { server }

        val outbounds = JSONArray()
        outbounds.put(JSONObject().apply {
            put("type", "naive")
            put("tag", TAG_PROXY)
            put("server", server)
            put("server_port", port)
            put("username", bean.username.orEmpty())
            put("password", bean.password.orEmpty())
            // Only a positive concurrency is written; null or 0 leaves the field out.
            bean.insecureConcurrency?.takeIf { it > 0 }?.let { put("insecure_concurrency", it) }
            if (bean.proto == "quic") put("quic", true)
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", sni)
                bean.certificate?.takeIf { it.isNotBlank() }?.let { put("certificate", it) }
            })
        })
        val videoTags = addVideoOutbounds(outbounds, server, port, sni)
        if (videoTags.isNotEmpty()) {
            outbounds.put(JSONObject().apply {
                put("type", "urltest")
                put("tag", TAG_VIDEO)
                // The group always includes the plain proxy as a candidate, for example
                // [video-hy2, video-vless, proxy]. Without urltest settings it uses 3m, 50 and
                // false.
                put("outbounds", JSONArray(videoTags + TAG_PROXY))
                put("interval", urltestInterval ?: "3m")
                put("tolerance", urltestTolerance ?: 50)
                put("interrupt_exist_connections", urltestInterrupt ?: false)
            })
        }
        outbounds.put(JSONObject().put("type", "direct").put("tag", TAG_DIRECT))

        // Built once and used twice: for the direct route rule near the end and for the direct DNS
        // rule.
        val directRules = RuleLists().apply {
            addAll(FobosRoutingDefaults.directDomains)
            addAll(FobosRoutingDefaults.directIps)
            splitDirect?.let { addAll(it.asList()) }
        }
        val routeRules = JSONArray()
        // Sniffing is the first rule, so the later domain rules can also match connections by
        // sniffed name.
        routeRules.put(JSONObject().put("action", "sniff"))
        routeRules.put(JSONObject().apply {
            // Port-53 traffic to the TUN's DNS addresses is answered by the core's dns section
            // rather than routed.
            put("ip_cidr", JSONArray(dnsAddresses()))
            put("port", 53)
            put("action", "hijack-dns")
        })
        splitQuicReject?.let { list ->
            RuleLists().apply { addAll(list.asList()) }.toRule()?.let {
                // For listed destinations, UDP on port 443 is rejected; TCP to them is left to the
                // later rules.
                routeRules.put(it.put("network", JSONArray(listOf("udp"))).put("port", 443).put("action", "reject"))
            }
        }
        // The first matching rule wins, so the order sets precedence: force-proxy, force-direct,
        // video, cellular-only direct, the app's proxy list, then the general direct list.
        // Anything unmatched goes to final, the proxy.
        forceProxy?.let { addRoute(routeRules, it.asList(), TAG_PROXY) }
        forceDirect?.let { addRoute(routeRules, it.asList(), TAG_DIRECT) }
        if (videoTags.isNotEmpty()) addRoute(routeRules, videoDomains, TAG_VIDEO)
        splitDirectCellular?.let { list ->
            RuleLists().apply { addAll(list.asList()) }.toRule()?.let {
                // network_type limits this direct rule to cellular networks; on other networks
                // these entries fall through to the later rules.
                routeRules.put(it.put("network_type", JSONArray(listOf("cellular"))).put("outbound", TAG_DIRECT))
            }
        }
        addRoute(routeRules, FobosRoutingDefaults.appProxyDomains + FobosRoutingDefaults.appProxyIpRanges, TAG_PROXY)
        // Placed last, so every earlier rule overrides the general direct list.
        directRules.toRule()?.let { routeRules.put(it.put("outbound", TAG_DIRECT)) }

        val dnsRules = JSONArray()
        // Only the domain fields apply to DNS, so direct-listed names resolve through the direct
        // server and all other names through the remote one.
        directRules.toRule(domainsOnly = true)?.let { dnsRules.put(it.put("server", TAG_DNS_DIRECT)) }
        val ipv6 = DataStore.enableVPNInterfaceIPv6Address
        val config = JSONObject().apply {
            put("log", JSONObject().put("level", "warn"))
            put("dns", JSONObject().apply {
                put("servers", JSONArray().apply {
                    // detour sends the remote DNS queries out through the proxy outbound.
                    put(dnsServer(DataStore.remoteDns, TAG_DNS_REMOTE).put("detour", TAG_PROXY))
                    put(dnsServer(DataStore.directDns, TAG_DNS_DIRECT))
                })
                put("rules", dnsRules)
                put("final", TAG_DNS_REMOTE)
                // An unrecognised stored strategy leaves the field out, and the core uses its
                // default.
                queryStrategy(DataStore.remoteDnsQueryStrategy)?.let { put("strategy", it) }
            })
            put("inbounds", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "tun")
                    put("tag", TAG_TUN)
                    put("address", JSONArray().apply {
                        put("${VpnService.PRIVATE_VLAN4_CLIENT}/${VpnService.PRIVATE_VLAN4_CLIENT_PREFIX}")
                        if (ipv6) put("${VpnService.PRIVATE_VLAN6_CLIENT}/${VpnService.PRIVATE_VLAN6_CLIENT_PREFIX}")
                    })
                    put("mtu", mtuOverride ?: DataStore.mtu)
                    put("auto_route", true)
                    // The implementation VpnService last actually used wins over the stored
                    // setting; any value other than system gives gvisor.
                    val tunImplementation = VpnService.lastActualTunImplementation ?: DataStore.tunImplementation
                    put("stack", if (tunImplementation == Key.TUN_IMPLEMENTATION_SYSTEM) "system" else "gvisor")
                })
                put(JSONObject().apply {
                    put("type", "socks")
                    put("tag", TAG_SOCKS)
                    put("listen", "127.0.0.1")
                    put("listen_port", DataStore.socksPort)
                })
            })
            put("outbounds", outbounds)
            put("route", JSONObject().apply {
                put("rules", routeRules)
                put("final", TAG_PROXY)
                put("default_domain_resolver", TAG_DNS_DIRECT)
            })
        }
        // For example: naive 5 -> a.b:443 sni=a.b rules=6 video=none skippedRules=2.
        val reason = "naive ${profile.id} -> $server:$port sni=$sni rules=${routeRules.length()} " +
            "video=${videoTags.joinToString("+").ifEmpty { "none" }} skippedRules=${directRules.skipped}"
        lastBuild = "supported $reason"
        return Preview(true, config.toString(2), reason)
    }

    fun diagnosticSummary(): String {
        val creds = videoCreds
        // Secrets are reported only as set or none, and lists only by their count.
        return "singBoxConfigBuilder lastBuild=${lastBuild.replace('\n', ' ')} " +
            "videoHy2=${creds?.hy2Password.isSet()} videoVless=${creds?.vlessUuid.isSet()} " +
            "splitDirect=${splitDirect.count()} splitQuicReject=${splitQuicReject.count()} " +
            "splitDirectCellular=${splitDirectCellular.count()} forceProxy=${forceProxy.count()} " +
            "forceDirect=${forceDirect.count()} mtu=${mtuOverride ?: "default"} " +
            "server=${endpointServer ?: "default"} sni=${endpointSni ?: "default"} " +
            "reality=${realityPubkey.isSet()} realityShortid=${realityShortid.isSet()} " +
            "urltest=${urltestInterval ?: "default"}/${urltestTolerance ?: "default"}/${urltestInterrupt ?: "default"}"
    }

    private fun unsupported(reason: String): Preview {
        lastBuild = "unsupported $reason"
        return Preview(false, "", reason)
    }

    /**
     * The video outbounds from the remote creds: hysteria2 with its password and VLESS with its
     * UUID (REALITY when a public key came with the endpoints). Both go to the remote server, or
     * the profile's, on the profile's port.
     */
    private fun addVideoOutbounds(outbounds: JSONArray, server: String, port: Int, sni: String): List<String> {
        // Without creds there are no video outbounds, so buildPreview adds neither the urltest
        // group nor the video route.
        val creds = videoCreds ?: return emptyList()
        // The remote endpoint and SNI override the profile's; the port always comes from the
        // profile.
        val host = endpointServer ?: server
        val serverName = endpointSni ?: sni
        val tags = ArrayList<String>()
        creds.hy2Password?.takeIf { it.isNotBlank() }?.let { password ->
            outbounds.put(JSONObject().apply {
                put("type", "hysteria2")
                put("tag", TAG_VIDEO_HY2)
                put("server", host)
                put("server_port", port)
                put("password", password)
                put("tls", JSONObject().put("enabled", true).put("server_name", serverName))
            })
            tags += TAG_VIDEO_HY2
        }
        creds.vlessUuid?.takeIf { it.isNotBlank() }?.let { uuid ->
            outbounds.put(JSONObject().apply {
                put("type", "vless")
                put("tag", TAG_VIDEO_VLESS)
                put("server", host)
                put("server_port", port)
                put("uuid", uuid)
                put("tls", JSONObject().apply {
                    put("enabled", true)
                    put("server_name", serverName)
                    // uTLS with the chrome fingerprint and REALITY are added together, only when a
                    // public key is present; the short id is optional.
                    realityPubkey?.let { key ->
                        put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                        put("reality", JSONObject().apply {
                            put("enabled", true)
                            put("public_key", key)
                            realityShortid?.let { put("short_id", it) }
                        })
                    }
                })
            })
            tags += TAG_VIDEO_VLESS
        }
        return tags
    }

    private fun addRoute(rules: JSONArray, entries: List<String>, outbound: String) {
        // No rule is added when the entries yield no fields, for example an empty list or one
        // holding only skipped geo entries.
        RuleLists().apply { addAll(entries) }.toRule()?.let { rules.put(it.put("outbound", outbound)) }
    }

    /** The TUN's DNS addresses, which the core answers itself. */
    private fun dnsAddresses(): List<String> = buildList {
        add("${VpnService.PRIVATE_VLAN4_DNS}/32")
        VpnService.PRIVATE_VLAN6_DNS?.takeIf { it.isNotBlank() }?.let { add("$it/128") }
    }

    /**
     * A DNS server from the first entry of a setting such as "tcp://1.1.1.1", "https://host/path"
     * or a bare address (UDP); the profile placeholder is resolved first.
     */
    private fun dnsServer(setting: String, tag: String): JSONObject {
        // Only the first entry of a setting is used. A missing or blank result falls back to
        // TUNNELED_FALLBACK_DNS.
        val raw = setting.listByLineOrComma().firstOrNull()
            ?.let { FobosDeployment.resolveRuntimeDns(it) }
            ?.takeIf { it.isNotBlank() }
            ?: FobosDeployment.TUNNELED_FALLBACK_DNS
        val server = JSONObject().put("tag", tag)
        // local needs no address, so it returns before any URI parsing.
        if (raw.equals("local", ignoreCase = true)) return server.put("type", "local")
        val uri = URI(if (raw.contains("://")) raw else "udp://$raw")
        server.put("type", uri.scheme.lowercase())
        // Brackets around IPv6 literals are stripped; for example, [2001:db8::1] becomes
        // 2001:db8::1.
        server.put("server", uri.host.removePrefix("[").removeSuffix("]"))
        // URI.port is -1 when no port is given, and then server_port is left out.
        if (uri.port > 0) server.put("server_port", uri.port)
        // path is written only for https, so a path on other schemes is ignored.
        if (uri.scheme.equals("https", ignoreCase = true) && !uri.path.isNullOrEmpty()) server.put("path", uri.path)
        return server
    }

    /**
     * Maps the stored strategy names to the core's names, for example UseIPv6v4 to prefer_ipv6.
     */
    private fun queryStrategy(value: String): String? = when (value) {
        "UseIPv4" -> "ipv4_only"
        "UseIPv6" -> "ipv6_only"
        "UseIPv4v6" -> "prefer_ipv4"
        "UseIPv6v4" -> "prefer_ipv6"
        else -> null
    }

    private fun String?.isSet(): String = if (isNullOrBlank()) "none" else "set"

    private fun Array<String>?.count(): Int = this?.size ?: 0

    /**
     * Routing entries in the app's notation ("domain:", "full:", "keyword:", "regexp:",
     * "geoip:private", CIDR or IP, or a bare domain suffix) sorted into the core's rule fields.
     * Geo databases are not shipped to the core, so other "geoip:"/"geosite:" entries are
     * counted as skipped.
     */
    private class RuleLists {
        /**
         * Insertion-ordered sets drop duplicates and keep the first-seen order in the output
         * arrays.
         */
        val domain = LinkedHashSet<String>()
        val suffix = LinkedHashSet<String>()
        val keyword = LinkedHashSet<String>()
        val regex = LinkedHashSet<String>()
        val cidr = LinkedHashSet<String>()
        var privateIps = false
        /**
         * Counts the entries that could not be expressed; the count appears in the build summary.
         */
        var skipped = 0

        fun addAll(entries: Iterable<String>) = entries.forEach { add(it.trim()) }

        fun add(entry: String) {
            when {
                entry.isEmpty() -> Unit
                entry.startsWith("domain:") -> suffix += entry.removePrefix("domain:")
                entry.startsWith("full:") -> domain += entry.removePrefix("full:")
                entry.startsWith("keyword:") -> keyword += entry.removePrefix("keyword:")
                entry.startsWith("regexp:") -> regex += entry.removePrefix("regexp:")
                entry == "geoip:private" -> privateIps = true
                // Any other prefixed entry that is not shaped like an IPv6 address, such as
                // geosite: or geoip: with a country code, is counted and dropped.
                entry.contains(':') && !entry.isIpOrCidr() -> skipped++
                entry.isIpOrCidr() -> cidr += if (entry.contains('/')) entry else if (entry.contains(':')) "$entry/128" else "$entry/32"
                else -> suffix += entry
            }
        }

        /**
         * Returns null when nothing was added, so callers add no rule. domainsOnly leaves out the
         * IP fields, so a list holding only IPs gives no DNS rule.
         */
        fun toRule(domainsOnly: Boolean = false): JSONObject? {
            val rule = JSONObject()
            if (domain.isNotEmpty()) rule.put("domain", JSONArray(domain.toList()))
            if (suffix.isNotEmpty()) rule.put("domain_suffix", JSONArray(suffix.toList()))
            if (keyword.isNotEmpty()) rule.put("domain_keyword", JSONArray(keyword.toList()))
            if (regex.isNotEmpty()) rule.put("domain_regex", JSONArray(regex.toList()))
            if (!domainsOnly) {
                if (cidr.isNotEmpty()) rule.put("ip_cidr", JSONArray(cidr.toList()))
                if (privateIps) rule.put("ip_is_private", true)
            }
            return rule.takeIf { it.length() > 0 }
        }

        private fun String.isIpOrCidr(): Boolean {
            val address = substringBefore('/')
            return address.isNotEmpty() &&
                (address.all { it.isDigit() || it == '.' } && address.count { it == '.' } == 3 ||
                    address.contains(':') && address.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' })
        }
    }
}
