/*
 * Diagnoses the proxy and the network under it by opening raw sockets to the local SOCKS and HTTP
 * inbounds and to the underlying Network, writing its own SOCKS5 handshakes, HTTP requests and TCP
 * DNS queries, and timing each stage on the uptime clock. Each matrix method takes a Target or a
 * Network and runs a few probes. It reports most results to FobosQualityEngine, and IP-level
 * results for pinned routes to FobosBestIpCdnBrain and FobosFallbackSensitiveRoutePolicy. It adds
 * readable problems to the caller's findings list and returns key=value report lines. Later stages
 * parse those lines again: the Telegram matrices and the evidence merge read recorder tokens, and
 * performanceLens scans all lines with regexes, so token names and their order work as a format
 * contract. The only mutable map owned here is the remote DNS cache, while
 * adaptiveRouteLearnMatrix writes the current network key into FobosAdaptiveRouteStore before it
 * records verdicts.
 */
package io.nekohasekai.sagernet.utils

import android.app.ActivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.core.FobosCoreAdapterRegistry
import io.nekohasekai.sagernet.bg.core.FobosSingBoxRuntime
import io.nekohasekai.sagernet.bg.core.FobosVpnCoreManagers
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosAdaptiveRouteStore
import io.nekohasekai.sagernet.database.FobosAppPlaybooks
import io.nekohasekai.sagernet.database.FobosBatteryGovernor
import io.nekohasekai.sagernet.database.FobosBestIpCdnBrain
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.database.FobosFallbackSensitiveRoutePolicy
import io.nekohasekai.sagernet.database.FobosQualityEngine
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.database.FobosStreamingMediaProfile
import io.nekohasekai.sagernet.database.FobosTelegramSustainedDownloadProofGate
import io.nekohasekai.sagernet.database.FobosTelegramThroughputDropAnalyzer
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.listByLineOrComma
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a layered network probe over a fixed pool of targets, with quick, deep and full levels.
 * Layered network diagnostics. Each matrix returns one report string and appends user-facing
 * problems to the caller's findings list.
 */
object FobosLayeredProbe {
    /**
     * Probe depth. heavyMatrices switches selectedTargets to the deep host list and changes the
     * load note in performanceLens. fullTargetPool makes selectedTargets return every target.
     * QUICK has neither flag, DEEP has only heavyMatrices, and FULL has both.
     */
    enum class ProbeLevel(
        val id: String,
        val heavyMatrices: Boolean,
        val fullTargetPool: Boolean,
    ) {
        QUICK("quick", false, false),
        DEEP("deep", true, false),
        /**
         * FULL is the only level whose target pool is the whole targets list, because
         * selectedTargets checks fullTargetPool first.
         */
        FULL("full", true, true),
    }

    /**
     * Connect timeout for every probe socket except the local-listener check, which uses a fixed
     * 1500 ms, and the DNS sockets, which use the shorter DNS timeouts below.
     */
    private const val CONNECT_TIMEOUT_MS = 3500
    /**
     * Default SO_TIMEOUT for each blocking read. probeTlsGetViaLocalProxy and probeDirectTlsGet
     * take a readTimeoutMs override, and the Telegram downloads raise it to 20 s so a long body is
     * not cut off by this 3 s default.
     */
    private const val READ_TIMEOUT_MS = 3000
    /**
     * DNS sockets use tighter limits: 700 ms to connect plus up to 900 ms for each blocking read.
     * A dead resolver therefore stalls a query for about 1.6 s before the next server or path is
     * tried.
     */
    private const val DNS_CONNECT_TIMEOUT_MS = 700
    private const val DNS_READ_TIMEOUT_MS = 900
    /**
     * remoteDns answers from the cache without a query while an entry is at most five minutes old.
     * After a failed or unusable live query it still serves entries up to thirty minutes old, and
     * cachedRemoteDnsAnswers removes entries past that age.
     */
    private const val DNS_CACHE_TTL_MS = 5 * 60_000L
    private const val DNS_STALE_CACHE_TTL_MS = 30 * 60_000L
    private const val DNS_ATTEMPTS = 1
    private const val DNS_RETRY_BACKOFF_MS = 120L
    /**
     * cdnIpRaceMatrix probes at most this many fallback DNS IPv4 answers, counted after the route
     * policy has stabilized their order.
     */
    private const val CDN_RACE_IP_LIMIT = 2
    /**
     * payloadBurstMatrix sends up to four requests and stops early once two of them have failed.
     */
    private const val PAYLOAD_BURST_ATTEMPTS = 4
    private const val PAYLOAD_BURST_MAX_FAILURES = 2
    /**
     * payloadVariantSoakMatrix runs the plain-domain variant twice and each IP-based variant once.
     */
    private const val PAYLOAD_SOAK_DOMAIN_ATTEMPTS = 2
    private const val PAYLOAD_SOAK_VARIANT_ATTEMPTS = 1
    /**
     * A successful fetch above 2500 ms counts as slow in burst, soak and summary lines.
     * payloadVariantSummary prints the key as slow>2500ms, which performanceLens matches with a
     * generic slow>\d+ms pattern.
     */
    private const val PAYLOAD_SLOW_MS = 2500L
    private const val REPEAT_CONNECT_ATTEMPTS = 2
    private const val SERVER_REPEAT_ATTEMPTS = 3
    private const val THROUGHPUT_UNIT = "kilobits-per-second"
    /**
     * The Telegram recorders read traffic counters once a second for up to a minute, so each
     * recorder call blocks its thread for about 60 s.
     */
    private const val TELEGRAM_APP_LIVE_WINDOW_MS = 60_000L
    private const val TELEGRAM_APP_SAMPLE_INTERVAL_MS = 1_000L
    private const val TELEGRAM_APP_WEB_DIAGNOSTIC_POLICY = "app-workload-authoritative-web-api-media-controls-secondary-two-recorder-windows"
    private const val TELEGRAM_APP_WORKLOAD_POLICY = "streaming-large-download-required-min-rx-4MiB-or-avg-1500kbps-or-peak-6000kbps-partial-from-1MiB-or-512avg-or-2000peak"
    /**
     * Capture thresholds for telegramWorkloadCaptured: any one of 4 MiB received, 1500 kbps
     * average or 6000 kbps peak is enough. The PARTIAL constants below set the lower band for
     * telegramWorkloadLevel. For example, rx=2 MiB, avg=300 and peak=2500 is not captured, but it
     * is partial because 2 MiB is above the 1 MiB partial floor.
     */
    private const val TELEGRAM_APP_WORKLOAD_MIN_AVG_RX_KBPS = 1_500L
    private const val TELEGRAM_APP_WORKLOAD_MIN_PEAK_RX_KBPS = 6_000L
    private const val TELEGRAM_APP_WORKLOAD_MIN_RX_BYTES = 4L * 1024L * 1024L
    private const val TELEGRAM_APP_WORKLOAD_PARTIAL_MIN_AVG_RX_KBPS = 512L
    private const val TELEGRAM_APP_WORKLOAD_PARTIAL_MIN_PEAK_RX_KBPS = 2_000L
    private const val TELEGRAM_APP_WORKLOAD_PARTIAL_MIN_RX_BYTES = 1L * 1024L * 1024L
    /**
     * In telegramAppWebGlobalMatrix a web-control fetch that moved at least 256 KiB marks
     * controlPayloadUsefulForThroughput=true.
     */
    private const val TELEGRAM_CONTROL_BYTES_USEFUL_MIN = 256 * 1024
    private const val TELEGRAM_NATIVE_ROUTE_POLICY = "telegram-streaming-native-ip-ranges-proxy-tcp-remote-dns-and-uid-udp443-block"
    private const val SINGLE_RUN_COMBO_PLAN = "listeners+telegram-app-recorder+telegram-app-web-global-matrix+" +
            "telegram-control-download+fresh-network-recheck+server-repeat+domain-dns+connect+tls-http+" +
            "dns-repeat+payload-soak+burst+cdn-race+telegram-late-recorder+" +
            "telegram-speed-evidence-merge+sustained-download-rebalance"
    /**
     * Remote TCP DNS answers keyed by remoteDnsCacheKey. It is a ConcurrentHashMap, so callers on
     * different threads can read and update it without outside locking, and only
     * clearRuntimeCaches empties it in one step.
     */
    private val remoteDnsCache = ConcurrentHashMap<String, DnsCacheEntry>()
    private val TELEGRAM_SPEED_ATTEMPTS = 2
    /**
     * telegramSpeedLab reads at most 4 MiB of the file in each attempt, with the 20 s read timeout
     * below so that a slow large body can finish.
     */
    private val TELEGRAM_SPEED_BYTES_LIMIT = 4 * 1024 * 1024
    private val TELEGRAM_SPEED_READ_TIMEOUT_MS = 20_000

    /**
     * Full probe pool. group chooses soak and burst membership and labels report lines. path
     * enables payload probing, and entries without one skip soak and burst and use "/" in
     * tlsPayloadProbe. maxBytes caps each read. Only rutracker.org is fallbackSensitive, so it
     * alone may be reached through a pinned or fallback-DNS IPv4 while SNI stays the domain.
     */
    internal val targets = listOf(
        Target("control", "www.gstatic.com", path = "/generate_204", maxBytes = 16384),
        Target("control", "www.google.com", path = "/generate_204", maxBytes = 16384),
        Target("control", "connectivitycheck.gstatic.com", path = "/generate_204", maxBytes = 16384),
        Target("youtube", "www.youtube.com", path = "/", maxBytes = 131072),
        Target("youtube", "m.youtube.com", path = "/", maxBytes = 131072),
        Target("youtube-api", "youtubei.googleapis.com"),
        Target("youtube-cdn", "i.ytimg.com", path = "/generate_204", maxBytes = 32768),
        Target("youtube-cdn", "yt3.ggpht.com", checkCertificate = false),
        Target("youtube-cdn", "redirector.googlevideo.com", checkCertificate = false),
        Target("meta-api", "i.instagram.com", path = "/", maxBytes = 131072),
        Target("meta-api", "b.i.instagram.com", path = "/", maxBytes = 98304),
        Target("meta-api", "www.instagram.com", path = "/", maxBytes = 98304),
        Target("meta-graph", "graph.instagram.com", path = "/", maxBytes = 65536),
        Target("meta-graph", "graph.facebook.com", path = "/", maxBytes = 65536),
        Target("meta-cdn", "scontent.cdninstagram.com"),
        Target("meta-cdn", "static.cdninstagram.com", checkCertificate = false),
        Target("meta-realtime", "edge-mqtt.facebook.com", checkCertificate = false),
        Target("meta-realtime", "mqtt-mini.facebook.com", checkCertificate = false),
        Target("short-video", "www.tiktok.com", path = "/", maxBytes = 131072),
        Target("short-video", "m.tiktok.com", path = "/", maxBytes = 98304),
        Target("short-video-cdn", "tiktokv.com", checkCertificate = false),
        Target("short-video-cdn", "api16-normal-c-useast1a.tiktokv.com", checkCertificate = false),
        Target("short-video-cdn", "sf16-website-login.neutral.ttwstatic.com", checkCertificate = false),
        Target("short-video-cdn", "p16-sign-va.tiktokcdn.com", checkCertificate = false),
        Target("cdn-edge", "errors.edgesuite.net", path = "/", maxBytes = 32768),
        Target("cdn-edge", "www.akamai.com", path = "/", maxBytes = 65536),
        Target("cdn-edge", "cdnjs.cloudflare.com", path = "/", maxBytes = 65536),
        Target("cdn-edge", "cdn.jsdelivr.net", path = "/", maxBytes = 65536),
        Target("ai", "chatgpt.com", path = "/", maxBytes = 65536),
        Target("ai", "grok.com", path = "/", maxBytes = 65536),
        Target("ai", "claude.ai", path = "/", maxBytes = 65536),
        Target("ai", "gemini.google.com", path = "/", maxBytes = 65536),
        Target("trading", "www.tradingview.com", path = "/", maxBytes = 65536),
        Target("finance", "api.binance.com", path = "/", maxBytes = 65536),
        Target("finance", "www.bybit.com", path = "/", maxBytes = 65536),
        Target("telegram-api", "api.telegram.org", path = "/", maxBytes = 65536),
        Target("telegram-api", "telegram.org", path = "/", maxBytes = 65536),
        Target("telegram-web", "web.telegram.org", path = "/", maxBytes = 65536),
        Target("telegram-link", "t.me", path = "/", maxBytes = 65536),
        Target("telegram-link", "telegram.me", path = "/", maxBytes = 32768),
        Target("telegram-link", "telegram.dog", path = "/", maxBytes = 32768),
        Target("telegram-content", "telegra.ph", path = "/", maxBytes = 65536),
        Target("telegram-content", "tdesktop.com", path = "/", maxBytes = 32768),
        Target("telegram-media", "telesco.pe", path = "/", maxBytes = 131072),
        Target("messaging", "discord.com", path = "/", maxBytes = 65536),
        Target("messaging", "gateway.discord.gg", checkCertificate = false),
        Target("messaging", "signal.org", path = "/", maxBytes = 65536),
        Target("social", "x.com", path = "/", maxBytes = 65536),
        Target("social", "api.x.com", checkCertificate = false),
        Target("social", "reddit.com", path = "/", maxBytes = 65536),
        Target("social", "www.reddit.com", path = "/", maxBytes = 65536),
        Target("streaming", "www.twitch.tv", path = "/", maxBytes = 98304),
        Target("streaming", "gql.twitch.tv", checkCertificate = false),
        Target("streaming", "www.netflix.com", path = "/", maxBytes = 65536),
        Target("streaming", "open.spotify.com", path = "/", maxBytes = 65536),
        Target("market", "play.googleapis.com", checkCertificate = false),
        Target("market", "android.clients.google.com", checkCertificate = false),
        Target("market", "mtalk.google.com", checkCertificate = false),
        Target("dev", "github.com", path = "/", maxBytes = 65536),
        Target("dev", "raw.githubusercontent.com", path = "/", maxBytes = 65536),
        Target("dev", "objects.githubusercontent.com", checkCertificate = false),
        Target("site", "coldfilm.ink", path = "/", maxBytes = 65536),
        Target("site", "rutracker.org", path = "/forum/index.php", maxBytes = 65536, fallbackSensitive = true),
        Target("site", "kino.pub", path = "/", maxBytes = 65536),
        Target("direct-ru", "amdm.ru", path = "/", maxBytes = 49152),
        Target("direct-ru", "muzland.ru", path = "/", maxBytes = 49152),
        Target("direct-ru", "rutube.ru"),
        Target("direct-ru", "okko.tv"),
        Target("direct-ru", "kinopoisk.ru", checkCertificate = false),
        Target("direct-ru", "vk.com"),
        Target("direct-ru", "ok.ru", checkCertificate = false),
        Target("direct-ru", "yandex.ru", checkCertificate = false),
        Target("direct-ru", "dzen.ru", checkCertificate = false),
        Target("direct-ru", "mail.ru", checkCertificate = false),
        Target("direct-ru", "ozon.ru", checkCertificate = false),
        Target("direct-ru", "wildberries.ru", checkCertificate = false),
        Target("direct-ru", "avito.ru", checkCertificate = false),
        Target("direct-ru", "gosuslugi.ru", checkCertificate = false),
        Target("direct-ru", "sberbank.ru", checkCertificate = false),
        Target("direct-ru", "tbank.ru", checkCertificate = false),
        Target("direct-ru", "alfabank.ru", checkCertificate = false),
        Target("direct-ru", "megafon.ru", checkCertificate = false),
        Target("direct-ru", "mts.ru", checkCertificate = false),
        Target("direct-ru", "beeline.ru", checkCertificate = false),
        Target("direct-ru", "tele2.ru", checkCertificate = false),
    )

    /**
     * Groups taken by soakTargets for payloadVariantSoakMatrix. A target also needs a non-null
     * path to qualify.
     */
    private val soakTargetGroups = setOf(
        "youtube",
        "youtube-api",
        "meta-api",
        "meta-graph",
        "meta-cdn",
        "meta-realtime",
        "short-video",
        "short-video-cdn",
        "cdn-edge",
        "ai",
        "trading",
        "finance",
        "telegram-api",
        "telegram-web",
        "telegram-link",
        "telegram-content",
        "telegram-media",
        "social",
        "streaming",
        "dev",
        "site",
    )

    /**
     * Every burst group is also a soak group. The control, messaging, market and direct-ru groups
     * are in neither set.
     * Only targets in these groups, and with a path, are used for burst runs.
     */
    private val burstTargetGroups = setOf(
        "youtube",
        "meta-api",
        "meta-graph",
        "short-video",
        "cdn-edge",
        "ai",
        "trading",
        "telegram-media",
        "social",
        "site",
    )

    /**
     * QUICK probes only the twelve targets whose host appears here. Selection is by exact host, so
     * each listed host maps to one entry in targets.
     */
    private val quickTargetHosts = setOf(
        "www.gstatic.com",
        "www.youtube.com",
        "i.instagram.com",
        "chatgpt.com",
        "gemini.google.com",
        "www.tradingview.com",
        "api.telegram.org",
        "t.me",
        "rutracker.org",
        "open.spotify.com",
        "www.tiktok.com",
        "rutube.ru",
    )

    /**
     * DEEP adds these seventeen hosts to the quick set, for 29 targets in all. A host listed here
     * that is missing from targets would add nothing, since selectedTargets filters targets by
     * host.
     */
    private val deepTargetHosts = quickTargetHosts + setOf(
        "m.youtube.com",
        "www.instagram.com",
        "graph.facebook.com",
        "telegram.org",
        "telegram.me",
        "telegram.dog",
        "telegra.ph",
        "tdesktop.com",
        "grok.com",
        "claude.ai",
        "www.reddit.com",
        "www.netflix.com",
        "coldfilm.ink",
        "kino.pub",
        "vk.com",
        "yandex.ru",
        "okko.tv",
    )

    /**
     * Boolean convenience overload: true maps to DEEP and false to QUICK. FULL can only be reached
     * through the ProbeLevel overload.
     */
    suspend fun run(deep: Boolean = false): String = run(if (deep) ProbeLevel.DEEP else ProbeLevel.QUICK)

    /**
     * Runs runLayeredProbe on Dispatchers.IO because the probes block on sockets and sleeps. The
     * suspending caller resumes with the finished report string.
     */
    suspend fun run(level: ProbeLevel): String = withContext(Dispatchers.IO) {
        runLayeredProbe(level)
    }

    /**
     * fullTargetPool is checked before heavyMatrices, so FULL gets every target even though it
     * also has heavyMatrices set. The filtered lists keep the order of targets.
     */
    internal fun selectedTargets(level: ProbeLevel): List<Target> = when {
        level.fullTargetPool -> targets
        level.heavyMatrices -> targets.filter { it.host in deepTargetHosts }
        else -> targets.filter { it.host in quickTargetHosts }
    }

    /**
     * After this call the next remoteDns call for any name must query the server again.
     * Stale-cache recovery is also lost until new answers are stored.
     */
    fun clearRuntimeCaches() {
        remoteDnsCache.clear()
    }

    /**
     * Starts a report section with an empty line and then a dashed title line, so sections stay
     * apart when all report lines are joined.
     */
    internal fun StringBuilder.section(title: String) {
        appendLine()
        appendLine("---- $title ----")
    }

    /**
     * Sends one timed probe to FobosQualityEngine. The byte count comes from the bytes= token in
     * the detail and is 0 when there is none, as with failed fetches and plain connect probes.
     */
    private fun observeTimed(category: String, label: String, result: TimedProbe, source: String) {
        FobosQualityEngine.observe(
            category = category,
            label = label,
            ok = result.ok,
            elapsedMs = result.elapsedMs,
            source = source,
            bytes = extractDetailLong(result.detail, "bytes") ?: 0,
        )
    }

    /**
     * Each attempt is recorded as a separate observation, in list order, under the same category
     * and label.
     */
    private fun observeSeries(category: String, label: String, results: List<TimedProbe>, source: String) {
        results.forEach { observeTimed(category, label, it, source) }
    }

    /**
     * A DNS probe counts as ok for the quality engine only when it succeeded and returned at least
     * one answer. A successful query with an empty answer list is therefore scored as a failure.
     */
    private fun observeDns(category: String, label: String, probe: DnsProbe, source: String) {
        FobosQualityEngine.observe(
            category = category,
            label = label,
            ok = probe.ok && probe.answers.isNotEmpty(),
            elapsedMs = probe.elapsedMs,
            source = source,
        )
    }

    /**
     * Device snapshot. Byte counts are converted to MB or KB by integer division. Any exception,
     * such as from the activity manager or StatFs, turns the whole section into one failure line
     * instead of propagating.
     */
    internal fun deviceResources(): String = try {
        val memory = ActivityManager.MemoryInfo().also { SagerNet.activity.getMemoryInfo(it) }
        val runtime = Runtime.getRuntime()
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        val nativeKb = Debug.getNativeHeapAllocatedSize() / 1024
        buildString {
            appendLine("app=com.fobos.link version=0.3.218(1) androidCode=729 debug=false")
            appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("memory low=${memory.lowMemory} avail=${memory.availMem / 1024 / 1024}MB threshold=${memory.threshold / 1024 / 1024}MB")
            appendLine("runtime heap used=${(runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024}MB total=${runtime.totalMemory() / 1024 / 1024}MB max=${runtime.maxMemory() / 1024 / 1024}MB native=${nativeKb}KB")
            appendLine("storage dataFree=${stat.availableBytes / 1024 / 1024}MB dataTotal=${stat.totalBytes / 1024 / 1024}MB")
            appendLine("power interactive=${SagerNet.power.isInteractive} powerSave=${SagerNet.power.isPowerSaveMode}")
            // Newlines are replaced with spaces so each diagnostics block stays on one report
            // line.
            appendLine(FobosBatteryGovernor.diagnostics().replace('\n', ' '))
            appendLine(FobosAppPlaybooks.diagnostics().replace('\n', ' '))
        }.trim()
    } catch (e: Throwable) {
        "device resources failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}"
    }


    /**
     * Lists every network the connectivity manager returns, marks the one equal to active, and
     * adds its link properties when they are available. Any exception turns the whole inventory
     * into one failure line.
     */
    fun networkInventory(active: Network?): String {
        return runCatching {
            val networks = SagerNet.connectivity.allNetworks.toList()
            buildString {
                // The describeNetwork lines written below carry active=true/false and down=/up=
                // kbps. performanceLens reads those to take the active network's bandwidth.
                append("underlyingCandidate=").append(active).append(" allNetworks=").append(networks.size).appendLine()
                networks.forEach { network ->
                    appendLine(describeNetwork(network, network == active))
                    SagerNet.connectivity.getLinkProperties(network)?.let { link ->
                        appendLine(describeLinkProperties(link))
                    }
                }
            }.trim()
        }.getOrElse { err ->
            "network inventory failed: ${err.javaClass.simpleName}: ${err.message.orEmpty()}"
        }
    }

    /**
     * Dumps the current profile and the core, DNS, routing and inbound settings. It adds findings
     * for an ABI mismatch and for naive profiles whose concurrency or post-quantum flag differ
     * from the expected values. An exception anywhere, including in requireBean, replaces the
     * report with one failure line, but findings already added stay in the caller's list.
     */
    fun profileAndCoreSettings(findings: MutableList<String>): String {
        return runCatching {
            val profile = SagerNet.currentProfile
            // bean is null when no profile is current. The naive checks below then never run,
            // because null is not a NaiveBean.
            val bean = profile?.requireBean()
            buildString {
                appendLine("serviceStarted=${SagerNet.started}")
                appendLine("profile selected=${DataStore.selectedProxy} current=${DataStore.currentProfile} started=${DataStore.startedProfile}")
                val routeMode = DataStore.routeMode
                val serviceMode = DataStore.serviceMode
                val tunImplementation = DataStore.tunImplementation
                val actualTunImplementation = FobosVpnSessionStore.effectiveActualTunImplementation()
                val mtu = DataStore.mtu
                appendLine("routeMode=$routeMode serviceMode=$serviceMode requestedTun=$tunImplementation actualTun=${actualTunImplementation ?: "unknown"} mtu=$mtu")
                appendLine("vpnSession=${FobosVpnSessionStore.describeEffectiveSession()}")
                appendLine(FobosCoreAdapterRegistry.diagnosticSummary())
                appendLine(
                    "coreRuntime activeCore=${FobosVpnCoreManagers.stats().backend.id} " +
                        "coreManagerState=${FobosVpnCoreManagers.stats().state.name.lowercase()} " +
                        "singBoxRuntimeAvailable=${FobosSingBoxRuntime.locate().available} " +
                        "useSingBoxRuntime=${DataStore.fobosUseSingBoxRuntimeEnabled} " +
                        "singBoxRuntimeProfileId=${DataStore.fobosSingBoxRuntimeProfileId}"
                )
                appendLine(FobosSingBoxRuntime.diagnosticSummary(profile))
                appendLine("dns remote=${DataStore.remoteDns} direct=${DataStore.directDns} bootstrap=${DataStore.bootstrapDns}")
                appendLine(
                    "dns flags routing=${DataStore.enableDnsRouting} fakeDns=${DataStore.enableFakeDns} " +
                        "localDirect=${DataStore.useLocalDnsAsDirectDns} localBootstrap=${DataStore.useLocalDnsAsBootstrapDns}"
                )
                appendLine(
                    "domain strategies routing=${DataStore.domainStrategy} outbound=${DataStore.outboundDomainStrategy} " +
                        "direct=${DataStore.outboundDomainStrategyForDirect} server=${DataStore.outboundDomainStrategyForServer} naiveChain=UseIPv4"
                )
                appendLine(
                    "inbounds socks=${DataStore.socksPort} http=${DataStore.httpPort} localDns=${DataStore.localDNSPort} " +
                        "requireHttp=${DataStore.requireHttp} appendHttp=${DataStore.appendHttpProxy}"
                )
                appendLine(
                    "slow flags sniffing=${DataStore.trafficSniffing} destOverride=${DataStore.destinationOverride} " +
                        "appStats=${DataStore.appTrafficStatistics} profileStats=${DataStore.profileTrafficStatistics} pcap=${DataStore.enablePcap}"
                )
                appendLine("profile name=${profile?.displayName()} type=${profile?.displayType()}")
                // The app's own traffic has to be excluded for naive profiles, or whenever the tun
                // implementation is not the system one. The flag is only printed in the
                // architecture line.
                val appSelfMustBeExcluded = bean is NaiveBean || DataStore.tunImplementation != Key.TUN_IMPLEMENTATION_SYSTEM
                appendLine(
                    "transport architecture=" +
                        if (bean is NaiveBean) {
                            "vpn-tun-core -> local-socks -> native-naive; appSelfMustBeExcluded=true"
                        } else {
                            "vpn-tun-core; appSelfMustBeExcluded=$appSelfMustBeExcluded"
                        }
                )
                val primaryAbi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
                val installedAbiVariant = installedAbiVariant()
                appendLine("abi primary=$primaryAbi installedVariant=$installedAbiVariant versionCode=1 androidCode=729")
                if (primaryAbi == "arm64-v8a" && installedAbiVariant != "arm64-v8a") {
                    findings += "Installed APK ABI is $installedAbiVariant on an arm64-v8a device; install the arm64-v8a APK to avoid slower native core."
                }
                if (bean is NaiveBean) {
                    appendLine(
                        "naive proto=${bean.proto} endpoint=${bean.serverAddress}:${bean.serverPort} final=${bean.finalAddress}:${bean.finalPort}"
                    )
                    appendLine(
                        "naive sniPresent=${bean.sni.isNotBlank()} userPresent=${bean.username.isNotBlank()} " +
                            "passPresent=${bean.password.isNotBlank()} noPostQuantum=${bean.noPostQuantum}"
                    )
                    appendLine("naive concurrency=${bean.insecureConcurrency} tunnelTimeout=${bean.tunnelTimeout} idleTimeout=${bean.idleTimeout}")
                    // A null concurrency is treated as 0, so it also adds this finding. Only
                    // exactly 16 passes.
                    if ((bean.insecureConcurrency ?: 0) != 16) {
                        findings += "Naive concurrency is ${bean.insecureConcurrency}; expected 16 for the current fast profile."
                    }
                    // noPostQuantum has to be exactly true. Both false and null add a finding.
                    if (bean.noPostQuantum != true) {
                        findings += "Naive post-quantum mode is ${bean.noPostQuantum}; expected true for the mobile-stable profile."
                    }
                }
            }.trim()
        }.getOrElse { err ->
            "profile/core settings failed: ${err.javaClass.simpleName}: ${err.message.orEmpty()}"
        }
    }

    // Prefers arm64-v8a when the device supports it, otherwise the primary ABI.
    private fun installedAbiVariant(): String {
        return Build.SUPPORTED_ABIS.firstOrNull { it == "arm64-v8a" }
            ?: Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
    }

    /**
     * Always checks the SOCKS inbound, and checks the HTTP inbound only when requireHttp is on.
     * Failures become findings only while SagerNet.started, so with the service stopped the method
     * still returns both lines but reports nothing.
     */
    fun localListenerAudit(findings: MutableList<String>): String {
        val socks = probeLocalTcp("socks", DataStore.socksPort)
        val http = if (DataStore.requireHttp) {
            probeLocalTcp("http", DataStore.httpPort)
        } else {
            // The skipped HTTP check is represented as ok with 0 ms, so it can never produce a
            // finding.
            TimedProbe(true, 0, "local-listener name=http status=skipped reason=requireHttp=false")
        }
        if (SagerNet.started && !socks.ok) findings += "Local SOCKS inbound is not reachable: ${socks.detail}."
        if (SagerNet.started && DataStore.requireHttp && !http.ok) findings += "Local HTTP inbound is not reachable: ${http.detail}."
        return listOf(socks.detail, http.detail).joinToString("\n")
    }

    private fun probeLocalTcp(name: String, port: Int): TimedProbe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), 1_500)
            }
            val elapsed = SystemClock.elapsedRealtime() - started
            TimedProbe(true, elapsed, "local-listener name=$name port=$port status=ok connect=${elapsed}ms")
        }.getOrElse { err ->
            val elapsed = SystemClock.elapsedRealtime() - started
            TimedProbe(false, elapsed, "local-listener name=$name port=$port status=failed elapsed=${elapsed}ms error=${err.javaClass.simpleName}: ${err.message.orEmpty()}")
        }
    }

    /**
     * Single-line SOCKS listener check for callers that need only the detail text.
     */
    fun socksLocalListenerProofLine(): String {
        return probeLocalTcp("socks", DataStore.socksPort).detail
    }

    /**
     * Opens three sequential direct TCP connections to the profile's endpoint over the given
     * underlying network, bypassing the tunnel. finalAddress and finalPort take precedence when
     * they are set, and serverAddress and serverPort are used otherwise. With every attempt timing
     * out, the call takes about three connect timeouts plus name resolution.
     */
    fun serverRepeat(network: Network?, findings: MutableList<String>): String {
        if (network == null) return "server-repeat status=skipped reason=underlyingNetwork=none"
        val profile = SagerNet.currentProfile ?: return "server-repeat status=skipped reason=profile=none"
        val bean = profile.requireBean()
        val host = bean.finalAddress?.takeIf { it.isNotBlank() } ?: bean.serverAddress
        val port = bean.finalPort.takeIf { it > 0 } ?: bean.serverPort
        if (host.isNullOrBlank() || port == null || port <= 0) {
            return "server-repeat status=skipped reason=endpoint=empty"
        }
        val results = (1..SERVER_REPEAT_ATTEMPTS).map { probeDirectTcp(network, host, port) }
        observeSeries("server", "vps", results, "layered-server-repeat")
        val line = summarizeTimed("server-repeat endpoint=$host:$port", results)
        val okResults = results.filter { it.ok }
        // The average covers successful attempts only. With no successes avg is null, and only the
        // failed-attempt finding below can fire. For example, 600, 700 and 800 ms average to 700
        // ms, which is above the 650 ms threshold.
        val avg = averageOrNull(okResults.map { it.elapsedMs })
        if (avg != null && avg > 650.0) {
            findings += "Direct TCP to VPS is slow: avg=${avg.toLong()}ms endpoint=$host:$port."
        }
        // A single failed attempt out of three is enough to add this finding, which carries the
        // summary line.
        if (results.count { it.ok } < SERVER_REPEAT_ATTEMPTS) {
            findings += "Direct TCP to VPS has failed attempts: $line."
        }
        return line
    }

    /**
     * Chooses the local inbound for a tunnel probe: the SOCKS port with a SOCKS5 handshake, or the
     * HTTP port with CONNECT.
     */
    private enum class LocalTunnelMode(val label: String) {
        SOCKS("socks"),
        HTTP("http"),
    }

    /**
     * In repeatedConnectMatrix, an average tunnel connect time above this adds a slow finding.
     */
    private const val ISSUE_LATENCY_MS = 900L
    /**
     * Grades a successful video probe. Up to 4000 ms is OK and above that is SLOW, but a finding
     * is added only above 6000 ms. A result between 4000 and 6000 ms is therefore reported as SLOW
     * without a finding.
     */
    private const val VIDEO_DEGRADED_MS = 4000L
    private const val VIDEO_SLOW_MS = 6000L

    /**
     * Checks whether the hy2 (UDP/QUIC) video transport carries on this network. The googlevideo
     * probe is graded against a naive TLS baseline through the SAME tunnel so a tunnel outage is
     * not misread as a video failure.
     */
    internal fun videoPathMatrix(
        activeNetwork: Network?,
        findings: MutableList<String>,
    ): String {
        // Transport description string from telegramNetworkProfile, used here only for wording in
        // the verdict and findings.
        val profile = telegramNetworkProfile(activeNetwork)

        // Baseline first: if this fails too, the tunnel itself is down and hy2 isn't to blame.
        val baseline = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, "www.gstatic.com", "www.gstatic.com", "/generate_204", 16 * 1024)
        // Both probes go through the same local SOCKS inbound. The transport that carries the
        // googlevideo request depends on how the running core routes that host.
        val hy2 = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, "redirector.googlevideo.com", "redirector.googlevideo.com", "/", 32 * 1024)
        observeTimed("video-naive-baseline", "www.gstatic.com", baseline, "video-path")
        observeTimed("video-hy2", "redirector.googlevideo.com", hy2, "video-path")

        // Order matters: a failed baseline beats any result for the video probe, so a dead tunnel
        // is never reported as BLOCKED. For example, with the baseline ok, a 4500 ms video probe
        // gives SLOW with no finding, and a 7000 ms probe gives SLOW plus a finding.
        val verdict = when {
            !baseline.ok -> "tunnel-down: even the naive baseline failed (not a video-specific issue)"
            hy2.ok && hy2.elapsedMs <= VIDEO_DEGRADED_MS -> "hy2-video-OK (QUIC carries on $profile)"
            hy2.ok -> "hy2-video-SLOW (${hy2.elapsedMs}ms — degraded but reachable)"
            else -> "hy2-video-BLOCKED ($profile likely throttles/blocks the hy2 UDP/QUIC -> video hangs; needs a TCP-disguised UDP carrier like VLESS+XUDP)"
        }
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
    internal fun adaptiveRouteLearnMatrix(
        activeNetwork: Network?,
        findings: MutableList<String>,
    ): String {
        val profile = telegramNetworkProfile(activeNetwork)
        // Coarse transport key: wifi, cellular, ethernet or other. Every verdict recorded in this
        // run is stored under it, so wifi and cellular learn separate overrides.
        val cacheKey = adaptiveNetworkKey(activeNetwork)
        // Verdicts learned below are stored for this network.
        FobosAdaptiveRouteStore.currentNetworkKey = cacheKey
        // Any of these words in a failed direct detail marks the failure as a TLS or certificate
        // one. Matching ignores case and covers the whole detail, including the exception message.
        val certFailure = Regex("SSLHandshake|CertPath|certificate|TrustAnchor|SSLException|handshake|self.signed|unable to find", RegexOption.IGNORE_CASE)
        // HTTP 403/451 markers in a failed probe detail; only checked on the PROXY path.
        val cfBlock = Regex("http='HTTP/[0-9.]+ (403|451)\\b", RegexOption.IGNORE_CASE)

        // Whether a host may be moved onto the DIRECT (local-breakout) path: the RU ccTLDs, or a host
        // equal to or under an entry of FobosRoutingDefaults.directDomains.
        fun directEligible(host: String): Boolean {
            // Checks the listed national suffixes first. Otherwise an entry matches the host
            // itself or any subdomain: domain:example.org matches example.org and a.example.org,
            // but not badexample.org.
            if (host == "ru" || host.endsWith(".ru") || host.endsWith(".su") || host.endsWith(".xn--p1ai")) return true
            return FobosRoutingDefaults.directDomains.any { entry ->
                val core = entry.removePrefix("domain:")
                host == core || host.endsWith(".$core")
            }
        }

        // The seed hosts are the direct-ru and site targets that have a path, five in the current
        // pool. Hosts remembered by FobosAdaptiveRouteStore are appended after them, duplicates
        // are dropped, and at most 40 are probed, seed hosts first.
        val directGlossary = targets.filter { it.group == "direct-ru" || it.group == "site" }
            .filter { it.path != null }.map { it.host }
        val hosts = (directGlossary + FobosAdaptiveRouteStore.getCandidateHosts()).distinct().take(40)
        val fedForce = mutableListOf<String>()
        val fedDirect = mutableListOf<String>()
        val cleared = mutableListOf<String>()
        val perHost = mutableListOf<String>()
        hosts.forEach { host ->
            val directProbe = probeDirectTlsGet(activeNetwork, host, "/", 16 * 1024, READ_TIMEOUT_MS)
            observeTimed("adaptive-direct", host, directProbe, "adaptive-route")
            // The proxy path can only be tested while the service is running.
            val proxyProbe = if (SagerNet.started) {
                probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, host, host, "/", 16 * 1024)
            } else null
            // The certificate wording applies only to failed direct probes. The CF flag needs a
            // failed proxy probe whose detail shows an HTTP 403 or 451 status line.
            val certFailDirect = !directProbe.ok && certFailure.containsMatchIn(directProbe.detail)
            val cfOnProxy = proxyProbe != null && !proxyProbe.ok && cfBlock.containsMatchIn(proxyProbe.detail)
            val verdict: String
            // Branches are checked in order. Direct failing with a certificate error while the
            // proxy works gives FORCE-PROXY with the cert wording. Direct ok and a proxy 403 on a
            // host that fails directEligible reaches the proxy-blocked-but-NOT-force-direct branch
            // and records nothing.
            when {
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
                directProbe.ok && cfOnProxy ->
                    verdict = "proxy-blocked-but-NOT-force-direct (non-.ru: keeping on proxy to avoid real-IP leak)"
                directProbe.ok && proxyProbe.ok -> {
                    // Both paths work: clear a previously learned override for this host, if any;
                    // hosts without one are left untouched.
                    if (host in FobosAdaptiveRouteStore.getLearnedProxyHosts() || host in FobosAdaptiveRouteStore.getLearnedDirectHosts()) {
                        FobosAdaptiveRouteStore.recordNeutral(host, cacheKey)
                        cleared.add(host)
                    }
                    verdict = "neutral (both paths ok)"
                }
                else ->
                    verdict = "inconclusive (direct=${directProbe.ok} proxy=${proxyProbe.ok} — no override change)"
            }
            // Each host line carries both raw details, so a maintainer can see the HTTP status
            // line or exception behind every verdict.
            perHost.add("adaptive host=$host verdict=$verdict direct=${directProbe.detail}${if (proxyProbe == null) " tunnel=skipped-vpn-off" else " tunnel=${proxyProbe.detail}"}")
        }
        // The summary comes first and lists the hosts newly forced to proxy, forced to direct or
        // cleared. One line per host follows, in probe order.
        val summary = "adaptive-route-learn transport=$profile probed=${hosts.size}" +
            " newForceProxy=${if (fedForce.isEmpty()) "none" else fedForce.joinToString(",")}" +
            " newForceDirect=${if (fedDirect.isEmpty()) "none" else fedDirect.joinToString(",")}" +
            " cleared=${if (cleared.isEmpty()) "none" else cleared.joinToString(",")}" +
            " | ${FobosAdaptiveRouteStore.diagnostics()}"
        return (listOf(summary) + perHost).joinToString("\n")
    }

    /**
     * Resolves one target up to five ways: Android's resolver on the underlying network, a direct
     * TCP A query to the configured remote DNS, an optional AAAA query, and, while the service
     * runs, tunneled TCP A queries to the remote server and to the fallback server. Query type 1
     * asks for A records and 28 for AAAA records. Only the A results feed findings, and the AAAA
     * result is only printed.
     */
    internal fun domainDnsMatrix(activeNetwork: Network?, target: Target, findings: MutableList<String>): String {
        val network = activeNetwork ?: return "domain-matrix host=${target.host} status=skipped reason=underlyingNetwork=none"
        val android = androidDns(network, target.host)
        val remoteA = remoteDns(network, target.host, 1)
        val strictIpv4 = DataStore.remoteDnsQueryStrategy == "UseIPv4"
        val remoteAAAA = if (strictIpv4) null else remoteDns(network, target.host, 28)
        // Tunneled queries need the local SOCKS inbound to be listening, so they run only while
        // SagerNet.started and are otherwise reported as skipped-service-stopped.
        val tunneledA = if (SagerNet.started) tunneledRemoteDns(target.host, 1) else null
        val fallbackA = if (SagerNet.started) tunneledFallbackDns(target.host, 1) else null
        observeDns("dns-android", target.host, android, "layered-domain-dns")
        observeDns("dns-remote-direct", target.host, remoteA, "layered-domain-dns")
        if (tunneledA != null) observeDns("dns-tunneled", target.host, tunneledA, "layered-domain-dns")
        if (fallbackA != null) observeDns("dns-fallback", target.host, fallbackA, "layered-domain-dns")
        val expectedRoute = expectedRoute(target.host)
        // A poisoned Android answer adds a finding only when the tunneled query recovered real
        // answers. Otherwise it shows only as poisoned in the android= field.
        if (android.answers.any { isPoisoned(it) }) {
            if (tunneledA != null && tunneledA.answers.isNotEmpty()) {
                findings.add("Android DNS poisoning observed for ${target.host}; tunneled runtime DNS recovered ${tunneledA.answers.take(2).joinToString(",")}.")
            }
        }
        // Applies only to strict-DNS targets expected on proxy. The fallback recovery is reported
        // in preference to the plain no-answer finding, because the when takes the first matching
        // branch.
        if (target.strictDns && expectedRoute == "proxy") {
            when {
                tunneledA != null && tunneledA.answers.isEmpty() && fallbackA != null && fallbackA.answers.isNotEmpty() ->
                    findings.add("Runtime DNS probe timed out for ${target.host}; fallback DNS recovered ${fallbackA.answers.take(2).joinToString(",")}.")
                tunneledA != null && tunneledA.answers.isEmpty() ->
                    findings.add("Protected/proxy domain has no tunneled runtime DNS answer: ${target.host}; errors=${tunneledA.errors.joinToString("|")}.")
            }
        }
        when {
            target.strictDns && remoteA.errors.isNotEmpty() && remoteA.answers.isEmpty() && tunneledA != null && tunneledA.answers.isNotEmpty() ->
                findings.add("Direct runtime DNS is blocked or unstable for ${target.host}, tunneled runtime DNS is OK.")
            target.strictDns && expectedRoute == "proxy" && remoteA.errors.isNotEmpty() && remoteA.answers.isEmpty() &&
                (tunneledA == null || tunneledA.answers.isEmpty()) &&
                (fallbackA == null || fallbackA.answers.isEmpty()) ->
                findings.add("Remote TCP DNS unstable for ${target.host}: ${remoteA.errors.joinToString("|")}.")
        }
        // The android=, remoteDirectA=, tunneledRuntimeA= and fallbackA= fields are parsed by
        // performanceLens as label=status/NNNms. Skipped fields have no /NNNms part and are not
        // counted there.
        return "domain-matrix group=${target.group} host=${target.host} expected=$expectedRoute android=${dnsSummary(android)} " +
            "remoteDirectA=${dnsSummary(remoteA)} tunneledRuntimeA=${tunneledA?.let { dnsSummary(it) } ?: "skipped-service-stopped"} " +
            "fallbackA=${fallbackA?.let { dnsSummary(it) } ?: "skipped-service-stopped"} " +
            "remoteAAAA=${remoteAAAA?.let { dnsSummary(it) } ?: "skipped-ipv4-strategy"}"
    }

    /**
     * Opens SOCKS CONNECT tunnels to host:443 twice, and HTTP CONNECT tunnels twice when
     * requireHttp is on. No TLS is sent, so only tunnel setup through the core is timed.
     */
    internal fun repeatedConnectMatrix(target: Target, findings: MutableList<String>): String {
        val socksAttempts = (1..REPEAT_CONNECT_ATTEMPTS).map { probeSocksConnect(target.host, 443) }
        val httpAttempts = if (DataStore.requireHttp) {
            (1..REPEAT_CONNECT_ATTEMPTS).map { probeHttpConnect(target.host, 443) }
        } else {
            emptyList()
        }
        observeSeries("connect-socks", target.host, socksAttempts, "layered-connect")
        if (httpAttempts.isNotEmpty()) observeSeries("connect-http", target.host, httpAttempts, "layered-connect")
        // Averages cover successful attempts only. For example, 800 and 1100 ms average to 950 ms,
        // which exceeds the 900 ms threshold.
        val socksAverage = averageOrNull(socksAttempts.filter { it.ok }.map { it.elapsedMs })
        val httpAverage = averageOrNull(httpAttempts.filter { it.ok }.map { it.elapsedMs })
        if (socksAverage != null && socksAverage > ISSUE_LATENCY_MS) {
            findings.add("SOCKS tunnel connect is slow for ${target.host}: avg=${socksAverage.toLong()}ms.")
        }
        if (httpAverage != null && httpAverage > ISSUE_LATENCY_MS) {
            findings.add("HTTP CONNECT tunnel is slow for ${target.host}: avg=${httpAverage.toLong()}ms.")
        }
        // Only SOCKS failures add a finding here. HTTP failures appear in the report line only.
        if (socksAttempts.count { it.ok } < REPEAT_CONNECT_ATTEMPTS) {
            findings.add("SOCKS tunnel has failures for ${target.host}: ${summarizeTimed("socks", socksAttempts)}.")
        }
        // performanceLens matches the socks part as 'socks ok=a/b failed=c min=..ms avg=..ms
        // max=..ms' to total attempts and failures and to track the largest average.
        return "connect-matrix group=${target.group} host=${target.host} ${summarizeTimed("socks", socksAttempts)} " +
            if (httpAttempts.isEmpty()) "http status=skipped reason=requireHttp=false" else summarizeTimed("http", httpAttempts)
    }



    /**
     * Single TLS GET through the SOCKS inbound. For fallback-sensitive targets the tunnel may be
     * opened to a pinned or fallback-DNS IPv4 while SNI and the Host header stay the target's
     * name. The variant label records which of the two was used.
     */
    internal fun tlsPayloadProbe(target: Target, findings: MutableList<String>): String {
        val connectHost = stabilizedConnectHost(target)
        val variant = stabilizedVariantLabel(target, connectHost)
        val result = probeTlsGetViaLocalProxy(
            mode = LocalTunnelMode.SOCKS,
            host = target.host,
            connectHost = connectHost,
            path = target.path ?: "/",
            bytesLimit = target.bytesLimit
        )
        // The label joins host and variant with the same variant names that
        // payloadVariantSoakMatrix uses, so observations of the same path share a key in
        // FobosQualityEngine.
        observeTimed("payload", "${target.host}:$variant", result, "layered-payload")
        observeFallbackSensitivePayloadCandidate(target, variant, connectHost, result, source = "payload")
        // The failure wording names the connect host only when a stabilized IP was used. A success
        // that takes over 5 s adds a slow finding.
        if (!result.ok) {
            findings += if (target.fallbackSensitive && connectHost != target.host) {
                "TLS/HTTP stabilized payload failed for ${target.host}: connectHost=$connectHost ${result.detail}."
            } else {
                "TLS/HTTP payload failed for ${target.host}: ${result.detail}."
            }
        } else if (result.elapsedMs > 5000L) {
            findings += "TLS/HTTP payload is slow for ${target.host}: total=${result.elapsedMs}ms."
        }
        // A successful probe's detail contains status= and total= tokens, which performanceLens
        // reads through its single-result branch.
        return "payload group=${target.group} host=${target.host} variant=$variant ${result.detail}"
    }

    /**
     * A target qualifies only with a non-null path and a soak group, and the result keeps the
     * order of the source list.
     */
    internal fun soakTargets(source: List<Target>): List<Target> =
        source.filter { it.path != null && it.group in soakTargetGroups }

    /**
     * Same rule as soakTargets but with the smaller burst group set.
     */
    internal fun burstTargets(source: List<Target>): List<Target> =
        source.filter { it.path != null && it.group in burstTargetGroups }

    /**
     * Measures the Telegram app's own traffic by taking per-UID TrafficStats deltas every second
     * for up to 60 s while the user runs a download in the app. telegramAppWebGlobalMatrix and
     * telegramRecorderEvidence later read the returned line token by token, so names such as
     * status, workloadLevel, avgRxKbps, rxBytes, networkProfile and sampleStalls must keep their
     * spelling.
     */
    internal fun telegramAppLiveSpeedRecorder(
        findings: MutableList<String>,
        network: Network?,
        phase: String = "early-pre-controls"
    ): String {
        // Waits until the package cache has loaded before UIDs are looked up from it.
        PackageCache.awaitLoadSync()
        val playbook = FobosAppPlaybooks.playbooks.firstOrNull { it.id == "telegram" }
        val expectedPackages = playbook?.packages ?: emptyList()
        // Packages with no UID in the package cache are dropped, so installed holds only packages
        // that resolved to a UID.
        val installed = expectedPackages.mapNotNull { packageName ->
            PackageCache.get(packageName)?.let { uid -> packageName to uid }
        }
        if (installed.isEmpty()) {
            findings += "Telegram app live speed recorder did not find an installed Telegram package."
            return "telegram-app-live-recorder status=skipped phase=$phase reason=no-installed-telegram-package networkProfile=${telegramNetworkProfile(network)} packagesChecked=${expectedPackages.joinToString(",")}"
        }

        // Several packages can share one UID. Grouping by UID means each UID is read once in
        // readUidTraffic, and the packages= token lists UID:pkg+pkg.
        val uidToPackages = installed.groupBy({ it.second }, { it.first })
        val uids = uidToPackages.keys.sorted()
        val first = readUidTraffic(uids)
        // If the first read finds any UID counter unsupported, the whole recording switches to
        // device-wide counters, which include every app's traffic.
        if (!first.supported) {
            findings += "Android TrafficStats does not expose Telegram UID counters on this device; using a quiet device-wide fallback window."
            return telegramDeviceWideLiveSpeedFallback(
                installed = installed,
                uidToPackages = uidToPackages,
                telegramPackages = expectedPackages,
                routePlan = playbook?.routePlan?.name ?: "unknown",
                findings = findings,
                network = network,
                phase = phase
            )
        }

        // Sample the UID counters once per second for up to 60 seconds.
        val sampleRxKbps = mutableListOf<Long>()
        val windowStart = SystemClock.elapsedRealtime()
        var previousAt = windowStart
        var previousBytes = first
        var peakRxKbps = 0L
        var peakTxKbps = 0L
        // The loop condition is checked before each one-second sleep, so the last sample can end
        // slightly after 60 s. A later unsupported read ends the window early, keeping the samples
        // taken so far.
        while (SystemClock.elapsedRealtime() - windowStart < TELEGRAM_APP_LIVE_WINDOW_MS) {
            SystemClock.sleep(TELEGRAM_APP_SAMPLE_INTERVAL_MS)
            val now = SystemClock.elapsedRealtime()
            val current = readUidTraffic(uids)
            if (!current.supported) break
            // Rates use the actual time since the previous read, not the nominal second. For
            // example, 250,000 bytes over 1,250 ms gives 250000*8/1250 = 1600 kbps.
            val elapsedMs = (now - previousAt).coerceAtLeast(1L)
            // A zero or negative counter delta becomes 0 kbps in bytesToKbps instead of a negative
            // rate.
            val rxKbps = bytesToKbps(current.rxBytes - previousBytes.rxBytes, elapsedMs)
            val txKbps = bytesToKbps(current.txBytes - previousBytes.txBytes, elapsedMs)
            sampleRxKbps += rxKbps
            peakRxKbps = maxOf(peakRxKbps, rxKbps)
            peakTxKbps = maxOf(peakTxKbps, txKbps)
            previousBytes = current
            previousAt = now
        }

        // Totals use the time of the last successful sample, so a window that ends early is not
        // stretched to 60 s. Byte totals are clamped at 0.
        val totalElapsedMs = (previousAt - windowStart).coerceAtLeast(1L)
        val rxBytes = (previousBytes.rxBytes - first.rxBytes).coerceAtLeast(0L)
        val txBytes = (previousBytes.txBytes - first.txBytes).coerceAtLeast(0L)
        val avgRxKbps = bytesToKbps(rxBytes, totalElapsedMs)
        val avgTxKbps = bytesToKbps(txBytes, totalElapsedMs)
        val workloadLevel = telegramWorkloadLevel(rxBytes, avgRxKbps, peakRxKbps)
        val largeWorkload = workloadLevel == "large-download-window-captured"
        val workloadDeficit = telegramWorkloadDeficit(rxBytes, avgRxKbps, peakRxKbps)
        val sampleStalls = FobosStreamingMediaProfile.stallSummary(sampleRxKbps)
        val streamingVerdict = FobosStreamingMediaProfile.streamingVerdict(
            workloadLevel = workloadLevel,
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps,
            samples = sampleRxKbps
        )
        val streamingDeficit = FobosStreamingMediaProfile.streamingDeficit(
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps
        )
        // At most one of these three findings is added: no traffic at all, a partial workload, or
        // a small one. A captured large workload adds none of them.
        if (rxBytes == 0L && txBytes == 0L) {
            findings += "No Telegram app UID traffic observed during the live recorder window; start a Telegram file download while REC is running."
        } else if (workloadLevel == "partial-user-workload-not-authoritative") {
            findings += "Telegram app live recorder captured a partial workload but not an authoritative large-download window: phase=$phase rxBytes=$rxBytes avgRxKbps=$avgRxKbps peakRxKbps=$peakRxKbps deficit=$workloadDeficit."
        } else if (!largeWorkload) {
            findings += "Telegram app live recorder saw traffic but not a large download workload; do not treat this window as an Android Telegram speed verdict."
        }
        // Streaming stability is judged only for captured large workloads, because smaller windows
        // already carry a workload finding.
        if (streamingVerdict != "telegram-streaming-ready" && largeWorkload) {
            findings += "Telegram streaming/download window is not stable enough for video: phase=$phase verdict=$streamingVerdict streamingDeficit=$streamingDeficit stall=${sampleStalls.compact()}."
        }

        val networkProfile = telegramNetworkProfile(network)
        // Most policy tokens in this line are fixed text. The numeric and verdict tokens are the
        // ones later parsers read back.
        return "telegram-app-live-recorder status=ok phase=$phase windowMs=$totalElapsedMs intervalMs=1000 throughputUnit=kilobits-per-second networkProfile=$networkProfile networkPolicy=wifi-and-mobile-evidence-separated packages=${uidToPackages.entries.joinToString(",") { "${it.key}:${it.value.joinToString("+")}" }} vpnIncluded=${telegramVpnIncluded(expectedPackages)} routePlan=${playbook?.routePlan ?: "unknown"} proxyIpRanges=${FobosStreamingMediaProfile.telegramProxyIpRanges.joinToString("+")} udp443BlockedForPackages=true workloadCaptured=$largeWorkload workloadLevel=$workloadLevel workloadDeficit=$workloadDeficit workloadPolicy=streaming-large-download-required-min-rx-4MiB-or-avg-1500kbps-or-peak-6000kbps-partial-from-1MiB-or-512avg-or-2000peak speedVerdict=${telegramWorkloadVerdict(workloadLevel)} streamingVerdict=$streamingVerdict streamingDeficit=$streamingDeficit sampleStalls=${sampleStalls.compact()} rxBytes=$rxBytes txBytes=$txBytes avgRxKbps=$avgRxKbps avgTxKbps=$avgTxKbps peakRxKbps=$peakRxKbps peakTxKbps=$peakTxKbps samplesRxKbps=${sampleRxKbps.joinToString(",")} instruction=start-a-large-download-inside-the-Telegram-Android-app-while-REC-is-running"
    }

    /**
     * Same sampling loop as the UID recorder, but over TrafficStats total counters, so other apps'
     * traffic is included. The numbers use device-prefixed names (deviceRxBytes, avgDeviceRxKbps,
     * peakDeviceRxKbps), which the parsers look up after the UID names are not found.
     */
    private fun telegramDeviceWideLiveSpeedFallback(
        installed: List<Pair<String, Int>>,
        uidToPackages: Map<Int, List<String>>,
        telegramPackages: List<String>,
        routePlan: String,
        findings: MutableList<String>,
        network: Network?,
        phase: String
    ): String {
        val first = readDeviceTraffic()
        // When even the total counters are unsupported, nothing is sampled and the line reports a
        // fixed windowMs=60000 with status=unsupported.
        if (!first.supported) {
            findings += "Android TrafficStats does not expose UID or device-wide counters on this device."
            return "telegram-app-live-recorder status=unsupported phase=$phase packages=${installed.joinToString(",") { "${it.first}:${it.second}" }} networkProfile=${telegramNetworkProfile(network)} windowMs=60000 reason=trafficstats-all-unsupported"
        }
        // Sample the device-wide counters once per second for up to 60 seconds.
        val sampleRxKbps = mutableListOf<Long>()
        val windowStart = SystemClock.elapsedRealtime()
        var previousAt = windowStart
        var previousBytes = first
        var peakRxKbps = 0L
        var peakTxKbps = 0L
        while (SystemClock.elapsedRealtime() - windowStart < TELEGRAM_APP_LIVE_WINDOW_MS) {
            SystemClock.sleep(TELEGRAM_APP_SAMPLE_INTERVAL_MS)
            val now = SystemClock.elapsedRealtime()
            val current = readDeviceTraffic()
            if (!current.supported) break
            val elapsedMs = (now - previousAt).coerceAtLeast(1L)
            val rxKbps = bytesToKbps(current.rxBytes - previousBytes.rxBytes, elapsedMs)
            val txKbps = bytesToKbps(current.txBytes - previousBytes.txBytes, elapsedMs)
            sampleRxKbps += rxKbps
            peakRxKbps = maxOf(peakRxKbps, rxKbps)
            peakTxKbps = maxOf(peakTxKbps, txKbps)
            previousBytes = current
            previousAt = now
        }
        val totalElapsedMs = (previousAt - windowStart).coerceAtLeast(1L)
        val rxBytes = (previousBytes.rxBytes - first.rxBytes).coerceAtLeast(0L)
        val txBytes = (previousBytes.txBytes - first.txBytes).coerceAtLeast(0L)
        val avgRxKbps = bytesToKbps(rxBytes, totalElapsedMs)
        val avgTxKbps = bytesToKbps(txBytes, totalElapsedMs)
        val workloadLevel = telegramWorkloadLevel(rxBytes, avgRxKbps, peakRxKbps)
        val largeWorkload = workloadLevel == "large-download-window-captured"
        val workloadDeficit = telegramWorkloadDeficit(rxBytes, avgRxKbps, peakRxKbps)
        val sampleStalls = FobosStreamingMediaProfile.stallSummary(sampleRxKbps)
        val streamingVerdict = FobosStreamingMediaProfile.streamingVerdict(
            workloadLevel = workloadLevel,
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps,
            samples = sampleRxKbps
        )
        val streamingDeficit = FobosStreamingMediaProfile.streamingDeficit(
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps
        )
        if (rxBytes == 0L && txBytes == 0L) {
            findings += "No device-wide traffic observed during the Telegram fallback recorder window; start a Telegram file download while REC is running."
        } else if (workloadLevel == "partial-user-workload-not-authoritative") {
            findings += "Telegram fallback recorder captured a partial device-wide workload but not an authoritative large-download window: phase=$phase rxBytes=$rxBytes avgRxKbps=$avgRxKbps peakRxKbps=$peakRxKbps deficit=$workloadDeficit."
        } else if (!largeWorkload) {
            findings += "Telegram fallback recorder saw only a small device-wide workload; keep other apps idle and run a large Telegram download before using this as a speed verdict."
        }
        if (streamingVerdict != "telegram-streaming-ready" && largeWorkload) {
            findings += "Telegram fallback recorder captured workload but streaming stability is weak: phase=$phase verdict=$streamingVerdict streamingDeficit=$streamingDeficit stall=${sampleStalls.compact()}."
        }
        return "telegram-app-live-recorder status=fallback-device-wide reason=trafficstats-uid-unsupported phase=$phase windowMs=$totalElapsedMs intervalMs=1000 throughputUnit=kilobits-per-second networkProfile=${telegramNetworkProfile(network)} networkPolicy=wifi-and-mobile-evidence-separated packages=${uidToPackages.entries.joinToString(",") { "${it.key}:${it.value.joinToString("+")}" }} vpnIncluded=${telegramVpnIncluded(telegramPackages)} routePlan=$routePlan proxyIpRanges=${FobosStreamingMediaProfile.telegramProxyIpRanges.joinToString("+")} udp443BlockedForPackages=true workloadCaptured=$largeWorkload workloadLevel=$workloadLevel workloadDeficit=$workloadDeficit workloadPolicy=streaming-large-download-required-min-rx-4MiB-or-avg-1500kbps-or-peak-6000kbps-partial-from-1MiB-or-512avg-or-2000peak speedVerdict=${telegramWorkloadVerdict(workloadLevel)} workloadSource=device-wide-fallback streamingVerdict=$streamingVerdict streamingDeficit=$streamingDeficit sampleStalls=${sampleStalls.compact()} deviceRxBytes=$rxBytes deviceTxBytes=$txBytes avgDeviceRxKbps=$avgRxKbps avgDeviceTxKbps=$avgTxKbps peakDeviceRxKbps=$peakRxKbps peakDeviceTxKbps=$peakTxKbps samplesDeviceRxKbps=${sampleRxKbps.joinToString(",")} instruction=keep-other-apps-idle-and-start-a-large-download-inside-the-Telegram-Android-app-while-REC-is-running"
    }

    /**
     * Three bands. The window is captured when any one capture threshold is met. It is idle when
     * all three values are below the partial thresholds. Anything else is partial. For example,
     * rx=600 KiB, avg=100 and peak=2500 is partial, because the peak alone reaches 2000 kbps.
     */
    private fun telegramWorkloadLevel(rxBytes: Long, avgRxKbps: Long, peakRxKbps: Long): String =
        when {
            telegramWorkloadCaptured(rxBytes, avgRxKbps, peakRxKbps) -> "large-download-window-captured"
            rxBytes < TELEGRAM_APP_WORKLOAD_PARTIAL_MIN_RX_BYTES && avgRxKbps < TELEGRAM_APP_WORKLOAD_PARTIAL_MIN_AVG_RX_KBPS && peakRxKbps < TELEGRAM_APP_WORKLOAD_PARTIAL_MIN_PEAK_RX_KBPS ->
                "idle-or-small-window-not-authoritative"
            else -> "partial-user-workload-not-authoritative"
        }



    /**
     * Reports how far each metric is below its capture threshold, clamped at 0. For example, rx=3
     * MiB, avg=1800 and peak=4000 give
     * rxBytesTo4MiB:1048576,avgRxKbpsTo1500:0,peakRxKbpsTo6000:2000. Any zero gap means the window
     * already counts as captured.
     */
    private fun telegramWorkloadDeficit(rxBytes: Long, avgRxKbps: Long, peakRxKbps: Long): String {
        val rxGap = (TELEGRAM_APP_WORKLOAD_MIN_RX_BYTES - rxBytes).coerceAtLeast(0L)
        val avgGap = (TELEGRAM_APP_WORKLOAD_MIN_AVG_RX_KBPS - avgRxKbps).coerceAtLeast(0L)
        val peakGap = (TELEGRAM_APP_WORKLOAD_MIN_PEAK_RX_KBPS - peakRxKbps).coerceAtLeast(0L)
        return "rxBytesTo4MiB:$rxGap,avgRxKbpsTo1500:$avgGap,peakRxKbpsTo6000:$peakGap"
    }

    /**
     * A blank level maps to the idle label, and any other string passes through unchanged.
     */
    private fun telegramWorkloadVerdict(workloadLevel: String): String {
        return when {
            workloadLevel.isBlank() -> "idle-or-small-window-not-authoritative"
            else -> workloadLevel
        }
    }

    // Audits Telegram app routing, probes web/API/media endpoints through the tunnel and
    // directly, and returns the multi-line report; problems are appended to findings.
    internal fun telegramAppWebGlobalMatrix(
        network: Network?,
        recorderLine: String,
        findings: MutableList<String>,
    ): String {
        PackageCache.awaitLoadSync()
        val playbook = FobosAppPlaybooks.playbooks.firstOrNull { it.id == "telegram" }
        val packages = playbook?.packages.orEmpty()
        val installedPackages = packages.mapNotNull { pkg -> PackageCache.get(pkg)?.let { pkg to it } }
        // UID:package+package entries joined by commas, or none when no Telegram package is
        // installed.
        val uidDistribution = installedPackages.groupBy({ it.second }, { it.first })
            .entries.joinToString(",") { (uid, names) -> "$uid:${names.joinToString("+")}" }
            .ifBlank { "none" }

        // Values come from the recorder line's tokens. UID names are tried before the device-wide
        // names, missing numbers become 0, and a missing level or deficit is recomputed from those
        // numbers.
        val recorderStatus = tokenValue(recorderLine, "status").ifBlank { "unknown" }
        val workloadCaptured = tokenValue(recorderLine, "workloadCaptured").equals("true", ignoreCase = true)
        // UID counters count as supported only when the recorder reported status=ok. Fallback,
        // skipped and unsupported lines all give false.
        val uidCounterSupported = recorderStatus == "ok"
        val avgRxKbps = tokenLong(recorderLine, "avgRxKbps") ?: tokenLong(recorderLine, "avgDeviceRxKbps") ?: 0L
        val peakRxKbps = tokenLong(recorderLine, "peakRxKbps") ?: tokenLong(recorderLine, "peakDeviceRxKbps") ?: 0L
        val rxBytes = tokenLong(recorderLine, "rxBytes") ?: tokenLong(recorderLine, "deviceRxBytes") ?: 0L
        val workloadLevel = tokenValue(recorderLine, "workloadLevel").ifBlank { telegramWorkloadLevel(rxBytes, avgRxKbps, peakRxKbps) }
        val workloadDeficit = tokenValue(recorderLine, "workloadDeficit").ifBlank { telegramWorkloadDeficit(rxBytes, avgRxKbps, peakRxKbps) }
        // App speed is authoritative only when a package is installed and the recorder line says
        // workloadCaptured=true.
        val appSpeedAuthoritative = installedPackages.isNotEmpty() && workloadCaptured
        val vpnIncluded = telegramVpnIncluded(packages)

        // Five fixed controls, independent of the level's target pool. Arguments are positional,
        // so "/" is the path and the number is maxBytes. Each is fetched through SOCKS with a 20 s
        // read timeout, one after another.
        val webApiTargets = listOf(
            Target("telegram-api", "api.telegram.org", "/", 65536),
            Target("telegram-web", "web.telegram.org", "/", 65536),
            Target("telegram-link", "t.me", "/", 65536),
            Target("telegram-content", "telegra.ph", "/", 65536),
            Target("telegram-media", "telesco.pe", "/", 131072),
        )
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
        // domain: and full: tags are stripped from the media candidates. Their results are printed
        // as optional and never enter the verdict.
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
        // Two direct fetches over the underlying network serve as the underlay comparison.
        // directOk affects the verdict only after a workload has been captured.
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
        // tunnelMaxMs covers successful probes only and is 0 when none succeeded. tunnelMaxBytes
        // also looks at failed probes, which count as 0 when their detail has no bytes= token.
        val tunnelMaxMs = tunnelResults.filter { it.second.ok }.maxOfOrNull { it.second.elapsedMs } ?: 0L
        val tunnelMaxBytes = tunnelResults.maxOfOrNull { extractDetailLong(it.second.detail, "bytes") ?: 0L } ?: 0L
        val directOk = directUnderlayTargets.count { it.second.ok }
        val mediaOk = mediaTargets.count { it.second.ok }
        val usefulTransfer = tunnelMaxBytes >= TELEGRAM_CONTROL_BYTES_USEFUL_MIN
        // The verdict depends only on installation, VPN inclusion, the tunnel controls, the
        // recorder's workload tokens and the direct count. Media candidates and byte sizes do not
        // affect it.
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
        if (installedPackages.isNotEmpty() && !vpnIncluded) {
            findings += "Telegram packages are not included in the VPN route; app traffic can bypass the tunnel."
        }
        // The not-authoritative finding repeats the recorder evidence so the report shows why the
        // app window did not qualify.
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
        // Any failed control out of the five adds this finding.
        if (tunnelOk < tunnelResults.size) {
            findings += "Telegram web/API/media tunnel control has failed endpoints: ok=$tunnelOk/${tunnelResults.size}."
        }

        // Builds five lines: route audit, web control matrix, direct underlay matrix, media
        // candidates and the verdict. Target entries use telegramCompactProbe's comma-joined form,
        // so each entry stays one token.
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

    /**
     * The first matching rule wins, in this order: install, VPN inclusion, tunnel controls,
     * workload capture, then direct reachability. For example, an installed and included app with
     * all five controls ok, a captured workload and both direct fetches failing gives
     * telegram-app-workload-captured-tunnel-required-direct-blocked.
     */
    private fun telegramGlobalVerdict(
        installed: Boolean,
        vpnIncluded: Boolean,
        workloadCaptured: Boolean,
        workloadLevel: String,
        tunnelOk: Int,
        tunnelTotal: Int,
        directOk: Int,
    ): String {
        return when {
            !installed -> "telegram-app-not-installed-web-controls-only"
            !vpnIncluded -> "telegram-app-not-in-vpn-routing-fix-required"
            tunnelOk < tunnelTotal -> "telegram-web-api-media-tunnel-control-failing"
            !workloadCaptured && workloadLevel == "partial-user-workload-not-authoritative" -> "telegram-web-control-ok-app-workload-partial-repeat-with-longer-download"
            !workloadCaptured -> "telegram-web-control-ok-app-workload-not-captured"
            directOk == 0 -> "telegram-app-workload-captured-tunnel-required-direct-blocked"
            else -> "telegram-app-workload-captured-compare-tunnel-vs-direct"
        }
    }


    // Map a global Telegram verdict to the recommended next step.
    private fun telegramGlobalNextAction(verdict: String): String {
        // Verdicts without their own entry, such as telegram-app-not-installed-web-controls-only,
        // fall back to review-telegram-web-controls.
        return when (verdict) {
            "telegram-web-control-ok-app-workload-not-captured" ->
                "run-rec-with-large-telegram-android-download-and-keep-other-apps-idle"
            "telegram-web-control-ok-app-workload-partial-repeat-with-longer-download" ->
                "repeat-rec-with-longer-telegram-android-download-and-keep-other-apps-idle"
            "telegram-app-workload-captured-tunnel-required-direct-blocked" ->
                "keep-telegram-on-proxy-tcp-remote-dns-and-review-app-throughput"
            "telegram-app-not-in-vpn-routing-fix-required" ->
                "include-telegram-packages-in-vpn-or-disable-app-bypass"
            "telegram-app-workload-captured-compare-tunnel-vs-direct" ->
                "compare-app-recorder-throughput-against-web-control-and-underlay"
            "telegram-web-api-media-tunnel-control-failing" ->
                "inspect-telegram-tunnel-control-failures-before-runtime-owner-switch"
            else -> "review-telegram-web-controls"
        }
    }

    // Merge the early and late Telegram recorder windows into one evidence line.
    internal fun telegramAppSpeedEvidenceMerge(earlyRecorderLine: String, lateRecorderLine: String, findings: MutableList<String>): String {
        // Index 0 is always the early window and index 1 the late one. The analyzers below depend
        // on those positions.
        val evidenceParts = listOf(
            telegramRecorderEvidence(earlyRecorderLine, "early-pre-controls"),
            telegramRecorderEvidence(lateRecorderLine, "late-post-controls"),
        )
        // The best window is chosen by workload rank, then streaming verdict rank, then average
        // and then total bytes received. sortedWith is stable, so an exact tie keeps the early
        // window.
        val best = evidenceParts.sortedWith(
            compareByDescending<TelegramRecorderEvidence> {
                telegramWorkloadRank(it.workloadLevel)
            }.thenByDescending {
                FobosStreamingMediaProfile.streamingVerdictRank(it.streamingVerdict)
            }.thenByDescending {
                it.avgRxKbps
            }.thenByDescending { it.rxBytes },
        ).first()
        // Authority comes from the best window alone: one captured window is enough even if the
        // other was idle.
        val workloadDetected = best.workloadLevel == "large-download-window-captured"
        val partialCount = evidenceParts.count {
            it.workloadLevel == "partial-user-workload-not-authoritative"
        }
        val idleCount = evidenceParts.count {
            it.workloadLevel == "idle-or-small-window-not-authoritative"
        }
        val appSpeedAuthoritative = workloadDetected
        val workloadDeficit = telegramWorkloadDeficit(best.rxBytes, best.avgRxKbps, best.peakRxKbps)
        val streamingDeficit = FobosStreamingMediaProfile.streamingDeficit(
            best.rxBytes,
            best.avgRxKbps,
            best.peakRxKbps,
        )
        // Sustained download verdict compares early-window and late-window throughput.
        val sustainedDownloadVerdict = FobosStreamingMediaProfile.sustainedDownloadVerdict(
            evidenceParts[0].workloadLevel,
            evidenceParts[0].avgRxKbps,
            evidenceParts[0].nonZeroPercent,
            evidenceParts[1].workloadLevel,
            evidenceParts[1].avgRxKbps,
            evidenceParts[0].networkProfile,
            evidenceParts[1].networkProfile,
        )
        // Telegram sustained download proof gate over the early and late windows.
        val sustainedProofSnapshot = FobosTelegramSustainedDownloadProofGate.evaluate(
            evidenceParts[0].networkProfile,
            evidenceParts[1].networkProfile,
            sustainedDownloadVerdict,
            best.streamingVerdict,
            workloadDetected,
        )
        // Both windows' figures plus the sustained verdict go to the drop analyzer. Its nextAction
        // is used only when the sustained verdict is fast-start-then-throughput-drop.
        val throughputDropSnapshot = FobosTelegramThroughputDropAnalyzer.evaluate(
            evidenceParts[0].avgRxKbps,
            evidenceParts[1].avgRxKbps,
            evidenceParts[0].peakRxKbps,
            evidenceParts[1].peakRxKbps,
            evidenceParts[0].rxBytes,
            evidenceParts[1].rxBytes,
            evidenceParts[0].nonZeroPercent,
            evidenceParts[1].nonZeroPercent,
            evidenceParts[0].networkProfile,
            evidenceParts[1].networkProfile,
            sustainedDownloadVerdict,
            best.streamingVerdict,
            workloadDetected,
        )
        // Network-change, pause and drop verdicts rank above the proof gate, so proof-ready is
        // reported only when the sustained verdict is none of those three.
        val nextAction = when {
            sustainedDownloadVerdict.startsWith("telegram-download-network-changed") ->
                "repeat-rec-on-one-stable-network-wifi-only-or-cellular-only-before-route-retune"
            sustainedDownloadVerdict == "telegram-download-fast-start-then-idle-or-paused" ->
                "repeat-with-one-continuous-telegram-file-download-and-watch-if-app-pauses-after-buffer"
            sustainedDownloadVerdict == "telegram-download-fast-start-then-throughput-drop" ->
                throughputDropSnapshot.nextAction
            sustainedProofSnapshot.proofReady ->
                "telegram-sustained-download-proof-ready-no-route-retune-needed"
            workloadDetected && best.streamingVerdict == "telegram-streaming-ready" ->
                "telegram-streaming-window-ready-review-user-cdn-or-server-side-throttle-if-video-still-hangs"
            workloadDetected ->
                "review-telegram-streaming-stalls-and-large-transfer-throughput"
            partialCount > 0 ->
                "repeat-rec-with-longer-telegram-android-download-or-streaming-media"
            else ->
                "run-rec-while-telegram-android-download-is-already-active"
        }
        // The partial-only finding fires only when no window captured a large workload and at
        // least one window was partial.
        if (!workloadDetected && partialCount > 0) {
            findings += "Telegram app recorder evidence merge found only partial Telegram workload across recorder windows: bestPhase=${best.phase} bestRxBytes=${best.rxBytes} bestAvgRxKbps=${best.avgRxKbps} bestPeakRxKbps=${best.peakRxKbps} deficit=$workloadDeficit."
        }
        val evidenceSummary = buildString {
            append("telegram-app-speed-evidence windows=")
            append(evidenceParts.size)
            append(" early=")
            append(telegramEvidenceCompact(evidenceParts[0]))
            append(" late=")
            append(telegramEvidenceCompact(evidenceParts[1]))
            append(" bestPhase=")
            append(best.phase)
            append(" bestStatus=")
            append(best.status)
            append(" bestWorkloadSource=")
            append(best.workloadSource)
            append(" bestWorkloadLevel=")
            append(best.workloadLevel)
            append(" bestWorkloadDeficit=")
            append(workloadDeficit)
            append(" bestStreamingVerdict=")
            append(best.streamingVerdict)
            append(" bestStreamingDeficit=")
            append(streamingDeficit)
            append(" bestRxBytes=")
            append(best.rxBytes)
            append(" bestAvgRxKbps=")
            append(best.avgRxKbps)
            append(" bestPeakRxKbps=")
            append(best.peakRxKbps)
            append(" sustainedDownloadVerdict=")
            append(sustainedDownloadVerdict)
            append(" sustainedProofReady=")
            append(sustainedProofSnapshot.proofReady)
            append(" sustainedProofInvalidatedByNetworkChange=")
            append(sustainedProofSnapshot.proofInvalidatedByNetworkChange)
            append(" sustainedProofEarlyNetworkKey=")
            append(sustainedProofSnapshot.earlyNetworkKey)
            append(" sustainedProofLateNetworkKey=")
            append(sustainedProofSnapshot.lateNetworkKey)
            append(" throughputDropObserved=")
            append(throughputDropSnapshot.dropObserved)
            append(" throughputDropPercent=")
            append(throughputDropSnapshot.dropPercent)
            append(" throughputDropClass=")
            append(throughputDropSnapshot.dropClass)
            append(" throughputDropLikelyCause=")
            append(throughputDropSnapshot.likelyCause)
            append(" earlyNetworkProfile=")
            append(evidenceParts[0].networkProfile)
            append(" lateNetworkProfile=")
            append(evidenceParts[1].networkProfile)
            append(" earlyNonZeroPct=")
            append(evidenceParts[0].nonZeroPercent)
            append(" lateNonZeroPct=")
            append(evidenceParts[1].nonZeroPercent)
            append(" partialWindows=")
            append(partialCount)
            append(" idleWindows=")
            append(idleCount)
            append(" appSpeedAuthoritative=")
            append(appSpeedAuthoritative)
            append(" nextAction=")
            append(nextAction)
        }
        // Three lines: the evidence summary, then the proof gate's description and the drop
        // analyzer's description.
        return buildString {
            append(evidenceSummary)
            append('\n')
            append(sustainedProofSnapshot.describe())
            append('\n')
            append(throughputDropSnapshot.describe())
        }
    }

    // Parse one Telegram recorder summary into an evidence row for cross-window comparison.
    private fun telegramRecorderEvidence(line: String, phase: String): TelegramRecorderEvidence {
        // Rebuilds one window from its report line, using the same UID-then-device token lookup as
        // telegramAppWebGlobalMatrix. A skipped or unsupported line has no numbers, so it gives
        // zeros and a recomputed idle level.
        val rxBytes = tokenLong(line, "rxBytes") ?: tokenLong(line, "deviceRxBytes") ?: 0L
        val avgRxKbps = tokenLong(line, "avgRxKbps") ?: tokenLong(line, "avgDeviceRxKbps") ?: 0L
        val peakRxKbps = tokenLong(line, "peakRxKbps") ?: tokenLong(line, "peakDeviceRxKbps") ?: 0L
        val status = tokenValue(line, "status").ifBlank { "unknown" }
        val workloadLevel = tokenValue(line, "workloadLevel").ifBlank {
            telegramWorkloadLevel(rxBytes, avgRxKbps, peakRxKbps)
        }
        val workloadSource = tokenValue(line, "workloadSource").ifBlank {
            if (status == "fallback-device-wide") "device-wide-fallback" else "uid-trafficstats"
        }
        // When the line has no streamingVerdict token, the verdict is recomputed with an empty
        // sample list, so it is based on the totals alone.
        val streamingFastStart = emptyList<Long>()
        val streamingVerdict = tokenValue(line, "streamingVerdict").ifBlank {
            FobosStreamingMediaProfile.streamingVerdict(
                workloadLevel,
                rxBytes,
                avgRxKbps,
                peakRxKbps,
                streamingFastStart,
            )
        }
        val sampleStalls = tokenValue(line, "sampleStalls")
        // The samples= and nonZero= fields of the stall summary give the percentage of seconds
        // that had traffic, by integer division. For example, samples=60 and nonZero=45 give 75. A
        // missing summary, a missing field or zero samples gives 0.
        val nonZeroPercent = if (sampleStalls.isBlank()) {
            0
        } else {
            val samples = sampleStalls.substringAfter("samples=", "0").substringBefore(",").toIntOrNull() ?: 0
            val nonZero = sampleStalls.substringAfter("nonZero=", "0").substringBefore(",").toIntOrNull() ?: 0
            if (samples > 0) nonZero * 100 / samples else 0
        }
        // A phase token in the line takes precedence over the phase argument.
        return TelegramRecorderEvidence(
            phase = tokenValue(line, "phase").ifBlank { phase },
            status = status,
            workloadLevel = workloadLevel,
            rxBytes = rxBytes,
            avgRxKbps = avgRxKbps,
            peakRxKbps = peakRxKbps,
            workloadSource = workloadSource,
            streamingVerdict = streamingVerdict,
            networkProfile = tokenValue(line, "networkProfile").ifBlank { "unknown" },
            nonZeroPercent = nonZeroPercent,
        )
    }

    // Compact one-line summary of a Telegram recorder window.
    private fun telegramEvidenceCompact(value: TelegramRecorderEvidence): String {
        // Fields are joined with colons and no spaces, so a whole window stays one token after
        // early= or late=.
        return "${value.phase}:${value.status}:${value.workloadLevel}" +
            ":stream=${value.streamingVerdict}" +
            ":rx=${value.rxBytes}" +
            ":avg=${value.avgRxKbps}" +
            ":peak=${value.peakRxKbps}" +
            ":nonZero=${value.nonZeroPercent}" +
            ":net=${value.networkProfile}" +
            ":source=${value.workloadSource}"
    }

    // Rank Telegram workload windows for best-window selection.
    internal fun telegramWorkloadRank(level: String): Int {
        // Unknown levels and the idle label both rank 0.
        return when (level) {
            "large-download-window-captured" -> 2
            "partial-user-workload-not-authoritative" -> 1
            else -> 0
        }
    }

    /**
     * Uses the detail's own status= token when present and otherwise derives ok or failed. Missing
     * timings show as -1 ms and missing sizes as 0, so every entry has the same shape.
     */
    private fun telegramCompactProbe(probe: TimedProbe): String {
        val status = Regex("status=([^\\s]+)").find(probe.detail)?.groupValues?.getOrNull(1) ?: if (probe.ok) "ok" else "failed"
        val bytes = extractDetailLong(probe.detail, "bytes") ?: 0L
        val kbps = extractDetailLong(probe.detail, "kbps") ?: 0L
        val firstByte = extractDetailLong(probe.detail, "firstByte") ?: -1L
        val tlsMs = extractDetailLong(probe.detail, "tls") ?: -1L
        return "ok=${probe.ok},status=$status,total=${probe.elapsedMs}ms,tls=${tlsMs}ms,firstByte=${firstByte}ms,bytes=$bytes,kbps=$kbps"
    }

    /**
     * name= matches only at the start of the line or after whitespace. For example, looking up
     * rxBytes does not hit deviceRxBytes=. The first occurrence wins, and an absent token gives a
     * blank result that callers replace through ifBlank.
     */
    private fun tokenValue(line: String, name: String): String {
        return Regex("(?:^|\\s)${Regex.escape(name)}=([^\\s]+)")
            .find(line)
            ?.groupValues
            ?.getOrNull(1)
            .orEmpty()
    }

    /**
     * A missing or non-numeric value gives null, so callers can chain a second token name with ?:.
     */
    private fun tokenLong(line: String, name: String): Long? {
        return tokenValue(line, name).toLongOrNull()
    }

    /**
     * Sums rx and tx over all UIDs. If any UID reports UNSUPPORTED the sample is marked
     * unsupported, though the other UIDs' bytes are still added.
     */
    private fun readUidTraffic(uids: List<Int>): UidTrafficSample {
        var rx = 0L
        var tx = 0L
        var supported = true
        uids.forEach { uid ->
            val uidRx = TrafficStats.getUidRxBytes(uid)
            val uidTx = TrafficStats.getUidTxBytes(uid)
            if (uidRx == TrafficStats.UNSUPPORTED.toLong() || uidTx == TrafficStats.UNSUPPORTED.toLong()) {
                supported = false
            } else {
                rx += uidRx
                tx += uidTx
            }
        }
        return UidTrafficSample(rx, tx, supported)
    }

    /**
     * Unsupported totals are stored as 0 and flagged, and the recorder stops on the flag, so they
     * never enter a delta.
     */
    private fun readDeviceTraffic(): UidTrafficSample {
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        val supported = rx != TrafficStats.UNSUPPORTED.toLong() && tx != TrafficStats.UNSUPPORTED.toLong()
        return UidTrafficSample(if (supported) rx else 0L, if (supported) tx else 0L, supported)
    }

    // Bytes over milliseconds gives kilobits per second.
    private fun bytesToKbps(bytes: Long, elapsedMs: Long): Long {
        // For example, 1,000,000 bytes in 2,000 ms gives 8,000,000 / 2,000 = 4000 kbps. The factor
        // of 1000 for seconds and the 1000 bits per kilobit cancel out. Elapsed time is floored at
        // 1 ms.
        if (bytes <= 0L) {
            return 0L
        }
        return bytes * 8L / elapsedMs.coerceAtLeast(1L)
    }

    // In bypass mode the listed apps skip the VPN; otherwise only the listed apps use it.
    private fun telegramVpnIncluded(packages: List<String>): Boolean {
        // With per-app proxying off every app uses the VPN, so Telegram counts as included.
        if (!DataStore.proxyApps) {
            return true
        }
        // The list is split on newlines with blank lines dropped. Entries are compared exactly, so
        // stray spaces around a package name prevent a match. In bypass mode any listed Telegram
        // package means excluded, and in the other mode one listed package is enough to count as
        // included.
        val individual = DataStore.individual.split('\n').filter { it.isNotBlank() }.toSet()
        return if (DataStore.bypass) {
            packages.none { it in individual }
        } else {
            packages.any { it in individual }
        }
    }


    /**
     * Resolve the host once through Android DNS and once through the tunneled fallback DNS,
     * and report fallback failures or many CDN candidates as findings.
     */
    internal fun dnsAnswerRepeatMatrix(
        network: Network?,
        target: Target,
        findings: MutableList<String>
    ): String {
        // Without an underlying network the Android lookup is impossible, so the whole matrix is
        // skipped.
        if (network == null) {
            return "dns-repeat group=${target.group} host=${target.host} status=skipped reason=underlyingNetwork=none"
        }
        // Each resolver runs once. Keeping them in lists lets the same summary and counting
        // helpers handle the results.
        val android = (1..1).map { androidDns(network, target.host) }
        val fallback = (1..1).map { tunneledFallbackDns(target.host, 1) }
        android.forEach { observeDns("dns-repeat-android", target.host, it, "layered-dns-repeat") }
        fallback.forEach { observeDns("dns-repeat-fallback", target.host, it, "layered-dns-repeat") }

        // Poisoned answers are removed and duplicates merged before candidates are counted.
        val androidIps = android.flatMap { it.answers }.filterNot { isPoisoned(it) }.distinct()
        val fallbackIps = fallback.flatMap { it.answers }.filterNot { isPoisoned(it) }.distinct()
        val fallbackFailures = fallback.count {
            it.answers.isEmpty() || it.errors.isNotEmpty()
        }
        // With a single run, one empty or errored fallback reply is enough to add this finding.
        if (fallbackFailures == fallback.size) {
            findings.add(
                "Fallback DNS failed repeatedly for ${target.host}; payload tests may depend on stale or Android DNS."
            )
        }
        // Four or more distinct clean fallback IPs add the CDN-candidate finding, which lists the
        // first four.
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

    /**
     * Fetches one target through the SOCKS inbound under up to four connect variants: the
     * stabilized IP (fallback-sensitive targets only), the plain domain, a fallback-DNS IPv4 and
     * an Android-resolved IPv4. A variant whose IP repeats an earlier one is skipped. SNI and the
     * Host header stay the target's name in every variant. A target without a path returns no
     * lines.
     */
    internal fun payloadVariantSoakMatrix(
        network: Network?,
        target: Target,
        findings: MutableList<String>
    ): List<String> {
        val path = target.path ?: return emptyList()
        val bytesLimit = target.bytesLimit
        // Each candidate holds a lambda. The DNS lookups that pick IPs happen while the list is
        // built, but the fetches run only in the loop below, in insertion order.
        val candidates = mutableListOf<Triple<String, String, () -> TimedProbe>>()
        val stabilizedIp = stabilizedConnectHost(target)
        // The stabilized variant is added only when stabilizedConnectHost returned an IP, not the
        // domain itself.
        if (target.fallbackSensitive && stabilizedIp != target.host) {
            candidates += Triple(
                "socks-stabilized",
                stabilizedIp
            ) {
                probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, stabilizedIp, path, bytesLimit)
            }
        }
        candidates += Triple("socks-domain", target.host) { probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, target.host, path, bytesLimit) }

        // fallbackSensitiveIpv4 sends a fresh fallback DNS query. For targets that are not
        // fallback-sensitive it returns the first raw clean IPv4, so this variant can appear for
        // ordinary targets too.
        val oldPinnedIp = fallbackSensitiveIpv4(target)
        if (oldPinnedIp != null && oldPinnedIp != stabilizedIp) candidates += Triple(
            "socks-fallback-ip",
            oldPinnedIp
        ) {
            probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, oldPinnedIp, path, bytesLimit)
        }

        // The Android resolver is consulted only when an underlying network was passed.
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
            val iterations = if (variant == "socks-domain") PAYLOAD_SOAK_DOMAIN_ATTEMPTS else PAYLOAD_SOAK_VARIANT_ATTEMPTS
            val results = (1..iterations).map { operation() }
            resultsByVariant[variant] = results
            observeSeries("payload-soak", "${target.host}:$variant", results, "layered-payload-soak")
            results.forEach { observeFallbackSensitivePayloadCandidate(target, variant, connectHost, it, "payload-soak") }
        }

        // Findings are derived from all variants together before the per-variant summary lines are
        // built.
        addPayloadVariantFindings(target, resultsByVariant, findings)
        return resultsByVariant.map { (variant, results) ->
            payloadVariantSummary(
                "payload-soak group=${target.group} host=${target.host} variant=$variant",
                results
            )
        }
    }

    /**
     * Repeated TLS GETs to one target through the SOCKS inbound, reusing one connect host chosen
     * up front: the stabilized IP for fallback-sensitive targets, the domain otherwise.
     */
    internal fun payloadBurstMatrix(
        target: Target,
        findings: MutableList<String>
    ): String {
        val path = target.path ?: "/"
        val connectHost = stabilizedConnectHost(target)
        val variant = stabilizedVariantLabel(target, connectHost)
        val results = mutableListOf<TimedProbe>()
        var failures = 0
        // For example, ok, ok, ok, ok sends four requests. fail, fail stops after two. ok, fail,
        // fail stops after three.
        while (results.size < PAYLOAD_BURST_ATTEMPTS) {
            val probe = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, connectHost, path, target.bytesLimit)
            results += probe
            observeTimed("payload-burst", "${target.host}:$variant", probe, "layered-payload-burst")
            observeFallbackSensitivePayloadCandidate(target, variant, connectHost, probe, "payload-burst")
            failures = results.count { !it.ok }
            // Stop after two failed requests; otherwise send at most four requests.
            if (failures >= PAYLOAD_BURST_MAX_FAILURES) break
        }
        val oks = results.filter { it.ok }
        val slow = oks.count { it.elapsedMs > PAYLOAD_SLOW_MS }
        // After any failure, a fallback-sensitive target gets one extra fetch through a fresh
        // fallbackSensitiveIpv4 lookup, which can be the same IP already used. The result goes to
        // both IP scoring stores.
        if (failures > 0) {
            val fallbackIp = if (target.fallbackSensitive) fallbackSensitiveIpv4(target) else null
            val fallbackResults = fallbackIp
                ?.let { ip ->
                    (1..1).map { probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, ip, path, target.bytesLimit) }
                }
                .orEmpty()
            fallbackResults.forEach { result ->
                observeSeries("payload-burst-fallback", target.host, listOf(result), "layered-payload-burst")
                if (fallbackIp != null) {
                    FobosBestIpCdnBrain.observeCandidate(
                        host = target.host,
                        ip = fallbackIp,
                        ok = result.ok,
                        elapsedMs = result.elapsedMs,
                        source = "payload-burst"
                    )
                    FobosFallbackSensitiveRoutePolicy.observeCandidate(
                        host = target.host,
                        ip = fallbackIp,
                        ok = result.ok,
                        elapsedMs = result.elapsedMs,
                        source = "payload-burst-fallback"
                    )
                }
            }
            // Healthy means that one extra fetch succeeded. The finding then describes domain-path
            // variance instead of a plain burst failure.
            val fallbackHealthy = fallbackIp != null && fallbackResults.count { it.ok } == 1
            findings.add(
                if (fallbackHealthy) {
                    "Fallback-sensitive route variance for ${target.host}: domainPathFailed=$failures/${results.size}, fallback IPv4 path is healthy; keep stabilized fallback DNS and avoid core restarts."
                } else {
                    "Burst payload failures for ${target.host}: failed=$failures/${results.size}."
                }
            )
        }
        // p90 uses percentile's floor index over the sorted successful latencies. With four
        // successes it picks index 2, the third smallest.
        if (slow > 0) {
            val latencies = oks.map { it.elapsedMs }.sorted()
            findings.add(
                "Burst payload stalls for ${target.host}: slow=$slow/${oks.size} p90=${percentile(latencies, 90)}ms max=${latencies.lastOrNull() ?: 0}ms."
            )
        }
        // budget=4 is fixed text. actual= is the number of requests really sent.
        return payloadVariantSummary(
            "payload-burst group=${target.group} host=${target.host} variant=$variant budget=4 actual=${results.size}",
            results
        )
    }

    /**
     * Probe the pinned fallback IP and the fallback DNS candidates (at most two in total) for
     * fallback-sensitive routes and report each result to the route policy.
     */
    internal fun fallbackSensitivePrewarmMatrix(target: Target): String {
        val path = target.path ?: return "fallback-sensitive-prewarm group=${target.group} host=${target.host} status=skipped reason=no-path"
        if (!target.fallbackSensitive) {
            return "fallback-sensitive-prewarm group=${target.group} host=${target.host} status=skipped reason=not-fallback-sensitive"
        }
        // Only clean IPv4-looking answers are kept as candidates, since the SOCKS request sends
        // them as raw IPv4 bytes.
        val candidates = tunneledFallbackDns(target.host, 1)
            .answers
            .filter { it.contains('.') && !isPoisoned(it) }
            .distinct()
        val pinned = FobosFallbackSensitiveRoutePolicy.pinnedIp(target.host)
        val ordered = (listOfNotNull(pinned) + candidates).distinct().take(2)
        if (ordered.isEmpty()) {
            return "fallback-sensitive-prewarm group=${target.group} host=${target.host} status=skipped reason=no-fallback-ip"
        }
        val results = linkedMapOf<String, TimedProbe>()
        ordered.forEach { candidate ->
            results[candidate] = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, candidate, path, target.bytesLimit)
        }
        // Each IP is scored in both stores. The policy's pinned choice is read again afterwards,
        // so selected= reflects its state after receiving these results.
        results.forEach { (ip, result) ->
            observeTimed("payload-prewarm", "${target.host}@$ip", result, "layered-fallback-sensitive-prewarm")
            FobosBestIpCdnBrain.observeCandidate(
                host = target.host,
                ip = ip,
                ok = result.ok,
                elapsedMs = result.elapsedMs,
                source = "fallback-sensitive-prewarm"
            )
            FobosFallbackSensitiveRoutePolicy.observeCandidate(
                host = target.host,
                ip = ip,
                ok = result.ok,
                elapsedMs = result.elapsedMs,
                source = "prewarm"
            )
        }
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

    /**
     * Queries the tunneled fallback DNS, keeps clean IPv4-looking answers, lets the route policy
     * reorder them for fallback-sensitive targets and returns the first one. It returns null when
     * nothing usable comes back. Every call sends a new DNS query.
     */
    private fun fallbackSensitiveIpv4(target: Target): String? {
        val answers = tunneledFallbackDns(target.host, 1)
            .answers
            .filter { it.contains('.') && !isPoisoned(it) }
            .distinct()
        return firstUsableIpv4(stabilizeFallbackSensitiveAnswers(target, answers))
    }

    /**
     * Connect host order for fallback-sensitive targets: the pinned IP, then a fresh fallback-DNS
     * IPv4, then the domain itself. Other targets always use the domain.
     */
    private fun stabilizedConnectHost(target: Target): String {
        if (!target.fallbackSensitive) return target.host
        return FobosFallbackSensitiveRoutePolicy.pinnedIp(target.host)
            ?: fallbackSensitiveIpv4(target)
            ?: target.host
    }

    /**
     * These labels match the variant names in payloadVariantSoakMatrix, so single, soak and burst
     * results for the same path share labels.
     */
    private fun stabilizedVariantLabel(target: Target, connectHost: String): String {
        return if (target.fallbackSensitive && connectHost != target.host) {
            "socks-stabilized"
        } else {
            "socks-domain"
        }
    }

    /**
     * Only IPv4 connect hosts of fallback-sensitive targets are scored. A domain connect has no
     * single IP to attribute the result to.
     */
    private fun observeFallbackSensitivePayloadCandidate(
        target: Target,
        variant: String,
        connectHost: String,
        result: TimedProbe,
        source: String
    ) {
        // isLikelyIpv4 checks the text shape only. A host that merely looks like a dotted quad is
        // scored as an IP.
        if (!target.fallbackSensitive || !isLikelyIpv4(connectHost)) return
        FobosBestIpCdnBrain.observeCandidate(
            host = target.host,
            ip = connectHost,
            ok = result.ok,
            elapsedMs = result.elapsedMs,
            source = source
        )
        FobosFallbackSensitiveRoutePolicy.observeCandidate(
            host = target.host,
            ip = connectHost,
            ok = result.ok,
            elapsedMs = result.elapsedMs,
            source = "$source-$variant"
        )
    }

    /**
     * Answers for targets that are not fallback-sensitive come back untouched. Otherwise the
     * policy's stabilized list is used, and a log line is written when selectedAnswerChanged
     * reports a different first choice.
     */
    private fun stabilizeFallbackSensitiveAnswers(target: Target, answers: List<String>): List<String> {
        if (!target.fallbackSensitive) return answers
        val stabilized = FobosFallbackSensitiveRoutePolicy.stabilizeAnswers(target.host, answers)
        if (FobosFallbackSensitiveRoutePolicy.selectedAnswerChanged(target.host, answers, stabilized)) {
            Logs.i(
                "FOBOS LayeredProbe fallback-sensitive pinned answer selected: " +
                    "domain=${target.host} selected=${stabilized.firstOrNull().orEmpty()} " +
                    "candidates=${answers.size}"
            )
        }
        return stabilized
    }

    /**
     * Fetches the same path through the SOCKS inbound once per fallback-DNS IPv4, at most two
     * after stabilization, one after another. Each IP is scored in FobosBestIpCdnBrain and, for
     * fallback-sensitive targets, in the route policy.
     */
    internal fun cdnIpRaceMatrix(target: Target, findings: MutableList<String>): String {
        val fallbackIps = tunneledFallbackDns(target.host, 1)
            .answers
            .filter { it.contains('.') && !isPoisoned(it) }
            .distinct()
            .let { stabilizeFallbackSensitiveAnswers(target, it) }
            .take(CDN_RACE_IP_LIMIT)
        if (fallbackIps.isEmpty()) {
            return "cdn-race group=${target.group} host=${target.host} status=skipped reason=no-fallback-ip"
        }
        val path = target.path ?: "/"
        val results = fallbackIps.associateWith { ip ->
            probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, target.host, ip, path, target.bytesLimit)
        }
        results.forEach { (ip, result) ->
            observeTimed("cdn-race", "${target.host}@$ip", result, "layered-cdn-race")
            FobosBestIpCdnBrain.observeCandidate(
                host = target.host,
                ip = ip,
                ok = result.ok,
                elapsedMs = result.elapsedMs,
                source = "cdn-race"
            )
            if (target.fallbackSensitive) {
                FobosFallbackSensitiveRoutePolicy.observeCandidate(
                    host = target.host,
                    ip = ip,
                    ok = result.ok,
                    elapsedMs = result.elapsedMs,
                    source = "cdn-race"
                )
            }
        }
        val successful = results.filterValues { it.ok }
        // Spread needs at least two successes. The slowest must take more than twice the fastest
        // and more than 900 ms: 400 vs 950 ms is flagged, but 500 vs 950 ms is not, because 950 is
        // under 1000.
        if (successful.size >= 2) {
            val fastest = successful.minBy { it.value.elapsedMs }
            val slowest = successful.maxBy { it.value.elapsedMs }
            if (slowest.value.elapsedMs > fastest.value.elapsedMs * 2L && slowest.value.elapsedMs > 900) {
                findings += "CDN endpoint spread for ${target.host}: fastest=${fastest.key}/${fastest.value.elapsedMs}ms slowest=${slowest.key}/${slowest.value.elapsedMs}ms."
            }
        }
        return "cdn-race group=${target.group} host=${target.host} ${results.entries.joinToString(" ") { (ip, result) ->
            "ip=$ip ok=${result.ok} total=${result.elapsedMs}ms ${compactPayloadDetail(result.detail)}"
        }}"
    }

    /**
     * Downloads up to 4 MiB of the same file twice through the tunnel and twice directly over the
     * underlying network, all sequentially, then compares the average kbps of successful runs.
     * Only the tunnel runs are sent to the quality engine. The kbps values count time after the
     * TLS handshake only.
     */
    internal fun telegramSpeedLab(network: Network?, findings: MutableList<String>): String {
        val profile = telegramNetworkProfile(network)
        val tunnel0 = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, "telegram.org", "telegram.org", "/dl/android/apk", TELEGRAM_SPEED_BYTES_LIMIT, readTimeoutMs = TELEGRAM_SPEED_READ_TIMEOUT_MS)
        val tunnel1 = probeTlsGetViaLocalProxy(LocalTunnelMode.SOCKS, "telegram.org", "telegram.org", "/dl/android/apk", TELEGRAM_SPEED_BYTES_LIMIT, readTimeoutMs = TELEGRAM_SPEED_READ_TIMEOUT_MS)
        observeTimed("telegram-speed-tunnel", "telegram.org:apk", tunnel0, "telegram-speed-lab")
        observeTimed("telegram-speed-tunnel", "telegram.org:apk", tunnel1, "telegram-speed-lab")
        val direct0 = probeDirectTlsGet(network, "telegram.org", "/dl/android/apk", TELEGRAM_SPEED_BYTES_LIMIT, readTimeoutMs = TELEGRAM_SPEED_READ_TIMEOUT_MS)
        val direct1 = probeDirectTlsGet(network, "telegram.org", "/dl/android/apk", TELEGRAM_SPEED_BYTES_LIMIT, readTimeoutMs = TELEGRAM_SPEED_READ_TIMEOUT_MS)
        val okTunnels = listOf(tunnel0, tunnel1).filter { it.ok }
        val okDirects = listOf(direct0, direct1).filter { it.ok }
        val tunnelAvg = okTunnels.mapNotNull { extractDetailLong(it.detail, "kbps") }.takeIf { it.isNotEmpty() }?.average()?.toLong() ?: 0L
        val directAvg = okDirects.mapNotNull { extractDetailLong(it.detail, "kbps") }.takeIf { it.isNotEmpty() }?.average()?.toLong() ?: 0L
        // Flags only when the tunnel moved some data and direct was more than three times faster,
        // for example tunnel 1000 kbps against direct 3500 kbps. A zero tunnel average never
        // flags, even when every tunnel run failed.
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

    /**
     * wifi is checked before cellular and ethernet, so a network that reports several transports
     * is keyed by the first match.
     */
    private fun adaptiveNetworkKey(network: Network?): String {
        val caps = SagerNet.connectivity.getNetworkCapabilities(network)
        return when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            network == null -> ""
            else -> "other"
        }
    }

    /**
     * One comma-joined token with no spaces, so it can be embedded as a key=value token and
     * compared whole between windows. wifi takes precedence and vpn is checked last. Since
     * telegramNetworkRecheck compares this entire string, a change in the validated flag or in the
     * bandwidth estimates also counts as a network change.
     */
    private fun telegramNetworkProfile(network: Network?): String {
        val caps = SagerNet.connectivity.getNetworkCapabilities(network)
        val transport = when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true -> "bluetooth"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "vpn"
            network == null -> "none"
            else -> "other"
        }
        val validated = caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val notMetered = caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val notVpn = caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        val downKbps = caps?.linkDownstreamBandwidthKbps ?: 0
        val upKbps = caps?.linkUpstreamBandwidthKbps ?: 0
        return "transport:$transport,validated:$validated,notMetered:$notMetered,notVpn:$notVpn,downKbps:$downKbps,upKbps:$upKbps"
    }

    internal fun telegramNetworkRecheck(
        phase: String,
        startNetwork: Network?,
        currentNetwork: Network?,
        findings: MutableList<String>
    ): String {
        val startProfile = telegramNetworkProfile(startNetwork)
        val currentProfile = telegramNetworkProfile(currentNetwork)
        // The comparison is on the full profile strings, so transport, capability flags and
        // bandwidth all have to match.
        val changed = startProfile != currentProfile
        if (changed) {
            findings += "Telegram download proof network changed at $phase: start=$startProfile current=$currentProfile; repeat on a stable Wi-Fi-only or cellular-only path."
        }
        return "telegram-network-recheck phase=$phase changed=$changed startNetwork=$startProfile currentNetwork=$currentProfile policy=do-not-merge-wifi-and-cellular-download-proof"
    }


    /**
     * Judges the soak results. With no successful domain fetch it adds one finding and stops.
     * Otherwise it checks for stalls, for jitter and for IP variants beating the domain path.
     */
    private fun addPayloadVariantFindings(
        target: Target,
        resultsByVariant: Map<String, List<TimedProbe>>,
        findings: MutableList<String>,
    ) {
        val domain = resultsByVariant["socks-domain"].orEmpty()
        val domainOk = domain.filter { it.ok }
        if (domainOk.isEmpty()) {
            val stabilized = resultsByVariant["socks-stabilized"].orEmpty().filter { it.ok }
            if (target.fallbackSensitive && stabilized.isNotEmpty()) {
                // domainPathFailed prints the domain attempt count over a fixed /2, matching the
                // two domain attempts.
                findings += "Fallback-sensitive route variance for ${target.host}: " +
                    "domainPathFailed=${domain.size}/2, stabilized IPv4 path is healthy; keep pinned fallback route " +
                    "and avoid core restarts."
            } else {
                findings += "SOCKS domain payload failed for ${target.host}; compare HTTP/IP variants in payload-soak."
            }
            return
        }

        val maxMs = domainOk.maxOf { it.elapsedMs }
        val minMs = domainOk.minOf { it.elapsedMs }
        val averageMs = domainOk.map { it.elapsedMs }.average()
        val slowCount = domainOk.count { it.elapsedMs > PAYLOAD_SLOW_MS }
        if (slowCount > 0) {
            findings += "Intermittent payload stall on ${target.host}: socks-domain slow=$slowCount/${domainOk.size}" +
                " min=${minMs}ms max=${maxMs}ms avg=${averageMs.toLong()}ms."
        }
        // Jitter needs the maximum above three times the minimum and above 2500 ms. 800 and 2600
        // ms are flagged (2600 > 2400), while 900 and 2600 ms are not.
        if (maxMs > 3 * minMs && maxMs > 2500) {
            findings += "High payload jitter on ${target.host}: min=${minMs}ms max=${maxMs}ms; " +
                "repeated refreshes can appear to fix it."
        }

        // Android-IP results are left out of this comparison. Only the stabilized and fallback-IP
        // variants count as pre-resolved paths.
        val fallbackOk = (
            resultsByVariant["socks-stabilized"].orEmpty() +
                resultsByVariant["socks-fallback-ip"].orEmpty()
            ).filter { it.ok }
        val fallbackAverage = averageOrNull(fallbackOk.map { it.elapsedMs })
        // The IP path has to average under 65% of a domain average above 2500 ms. A 3000 ms domain
        // against a 1900 ms IP path is flagged, because 1900 < 1950.
        if (fallbackAverage != null && averageMs > 2500 && fallbackAverage < averageMs * 0.65) {
            findings += "Pre-resolved fallback IP is faster than domain route for ${target.host}: " +
                "domainAvg=${averageMs.toLong()}ms ipAvg=${fallbackAverage.toLong()}ms; " +
                "suspect DNS/CDN endpoint selection."
        }
    }

    /**
     * Resolves through the network's own resolver and connects with its socket factory, so both
     * steps are bound to that network rather than the tunnel. IPv4 is preferred. The detail splits
     * resolve time from connect time.
     */
    private fun probeDirectTcp(network: Network, host: String, port: Int): TimedProbe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            // This return exits probeDirectTcp directly with a failed probe when resolution yields
            // no address.
            val address = preferIPv4(network.getAllByName(host))
                ?: return TimedProbe(false, SystemClock.elapsedRealtime() - started, "resolve=empty")
            val resolveMs = SystemClock.elapsedRealtime() - started
            network.socketFactory.createSocket().use {
                it.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS)
            }
            val elapsed = SystemClock.elapsedRealtime() - started
            TimedProbe(true, elapsed, "resolve=${resolveMs}ms connect=${elapsed - resolveMs}ms ip=${address.hostAddress}")
        }.getOrElse { t ->
            val elapsed = SystemClock.elapsedRealtime() - started
            TimedProbe(false, elapsed, "elapsed=${elapsed}ms error=${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    /**
     * Answers are returned unfiltered, so poisoned values stay visible to callers. Any exception,
     * such as an unknown host, becomes a failed probe carrying the error text.
     */
    private fun androidDns(network: Network, host: String): DnsProbe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            network.getAllByName(host).mapNotNull { it.hostAddress }.let {
                DnsProbe(true, SystemClock.elapsedRealtime() - started, it, emptyList())
            }
        }.getOrElse { t ->
            DnsProbe(false, SystemClock.elapsedRealtime() - started, emptyList(), listOf("${t.javaClass.simpleName}:${t.message.orEmpty()}"))
        }
    }

    /**
     * Direct TCP DNS to the configured remote server over the underlying network. A fresh cache
     * hit returns at once. A live query with clean answers refreshes the cache. Otherwise an entry
     * up to 30 minutes old is served before failure is reported.
     */
    private fun remoteDns(network: Network, host: String, queryType: Int): DnsProbe {
        val endpoint = remoteDnsEndpoint() ?: return DnsProbe(
            false,
            0,
            emptyList(),
            listOf("no-tcp-remote-dns"),
        )
        val started = SystemClock.elapsedRealtime()
        val answers = mutableListOf<String>()
        val errors = mutableListOf<String>()
        val cacheKey = remoteDnsCacheKey(endpoint.first, endpoint.second, host, queryType)
        // Answers cached within the last five minutes are served without a new query.
        cachedRemoteDnsAnswers(cacheKey, DNS_CACHE_TTL_MS)?.let { cached ->
            return DnsProbe(
                true,
                SystemClock.elapsedRealtime() - started,
                cached,
                emptyList(),
            )
        }
        runCatching {
            answers += queryRemoteTcpDns(network, endpoint.first, endpoint.second, host, queryType)
        }.onFailure {
            errors += "${it.javaClass.simpleName}:${it.message.orEmpty()}"
        }
        // Only clean answers are cached. A reply made up entirely of poisoned values falls through
        // to the stale cache.
        if (answers.isNotEmpty()) {
            val cleanAnswers = answers.filterNot { isPoisoned(it) }.distinct()
            if (cleanAnswers.isNotEmpty()) {
                remoteDnsCache[cacheKey] = DnsCacheEntry(cleanAnswers, SystemClock.elapsedRealtime())
                return DnsProbe(
                    true,
                    SystemClock.elapsedRealtime() - started,
                    cleanAnswers,
                    errors.distinct(),
                )
            }
        }
        cachedRemoteDnsAnswers(cacheKey, DNS_STALE_CACHE_TTL_MS)?.let { stillGood ->
            return DnsProbe(true, SystemClock.elapsedRealtime() - started, stillGood, emptyList())
        }
        // Reaching here without errors means the server answered with nothing usable. ok is then
        // true, and the answers may still include poisoned values.
        return DnsProbe(
            errors.isEmpty(),
            SystemClock.elapsedRealtime() - started,
            answers.distinct(),
            errors.distinct(),
        )
    }

    /**
     * The domain is normalized by trimming, removing the trailing dot and lowercasing, so
     * 'Example.org.' and 'example.org' share an entry. Server, port and query type are part of the
     * key.
     */
    private fun remoteDnsCacheKey(host: String, port: Int, domain: String, queryType: Int): String {
        return "$host:$port:$queryType:${domain.trim().trimEnd('.').lowercase()}"
    }

    /**
     * Returns entries no older than maxAgeMs. Entries past the stale TTL are removed with the
     * two-argument remove, which deletes only if the map still holds this exact entry, so one
     * stored concurrently survives. Entries between the fresh and stale ages stay for the stale
     * lookup.
     */
    private fun cachedRemoteDnsAnswers(cacheKey: String, maxAgeMs: Long): List<String>? {
        val entry = remoteDnsCache[cacheKey] ?: return null
        val age = SystemClock.elapsedRealtime() - entry.storedAt
        if (age <= maxAgeMs && entry.answers.isNotEmpty()) return entry.answers
        if (age > DNS_STALE_CACHE_TTL_MS) remoteDnsCache.remove(cacheKey, entry)
        return null
    }

    /**
     * Times the TCP connect to the inbound (local) separately from the SOCKS CONNECT reply
     * (remote), both measured from the same start.
     */
    private fun probeSocksConnect(host: String, port: Int): TimedProbe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            Socket().use { socket ->
                socket.soTimeout = READ_TIMEOUT_MS
                socket.connect(InetSocketAddress("127.0.0.1", DataStore.socksPort), CONNECT_TIMEOUT_MS)
                val connectElapsed = SystemClock.elapsedRealtime() - started
                val output = socket.getOutputStream()
                val input = socket.getInputStream()
                val failure = openSocksTunnel(input, output, host, port)
                val elapsed = SystemClock.elapsedRealtime() - started
                if (failure == null) {
                    TimedProbe(
                        true,
                        elapsed,
                        "ok local=${connectElapsed}ms remote=${elapsed - connectElapsed}ms total=${elapsed}ms",
                    )
                } else {
                    TimedProbe(false, elapsed, "failed $failure total=${elapsed}ms")
                }
            }
        }.getOrElse { t ->
            val elapsed = SystemClock.elapsedRealtime() - started
            TimedProbe(false, elapsed, "failed elapsed=${elapsed}ms error=${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    /**
     * Sends a CONNECT to the local HTTP inbound and reads only the status line. Any reply
     * containing ' 200 ' counts as success. The remaining headers are never read, since the socket
     * is closed right after.
     */
    private fun probeHttpConnect(host: String, port: Int): TimedProbe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            Socket().use { socket ->
                socket.soTimeout = READ_TIMEOUT_MS
                socket.connect(InetSocketAddress("127.0.0.1", DataStore.httpPort), CONNECT_TIMEOUT_MS)
                val connectElapsed = SystemClock.elapsedRealtime() - started
                val output = socket.getOutputStream()
                val input = socket.getInputStream()
                output.write(
                    (
                        "CONNECT $host:$port HTTP/1.1\r\n" +
                            "Host: $host:$port\r\n" +
                            "Proxy-Connection: keep-alive\r\n" +
                            "\r\n"
                        ).toByteArray(Charsets.US_ASCII),
                )
                output.flush()
                val reply = readHttpStatusLine(input)
                val elapsed = SystemClock.elapsedRealtime() - started
                val ok = reply.contains(" 200 ")
                TimedProbe(
                    ok,
                    elapsed,
                    "${if (ok) "ok" else "failed"} local=${connectElapsed}ms total=${elapsed}ms reply=$reply",
                )
            }
        }.getOrElse { t ->
            val elapsed = SystemClock.elapsedRealtime() - started
            TimedProbe(false, elapsed, "failed elapsed=${elapsed}ms error=${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

    private fun probeSocksTlsGet(host: String, path: String, bytesLimit: Int): TimedProbe {
        return probeTlsGetViaLocalProxy(
            mode = LocalTunnelMode.SOCKS,
            host = host,
            connectHost = host,
            path = path,
            bytesLimit = bytesLimit,
        )
    }



    /**
     * The tunnel is opened to connectHost, which may be a domain or an IPv4, while SNI and the
     * Host header use host, so IP variants still request the named site. Timestamps split the
     * total into local connect, tunnel setup, TLS handshake and read. kbps counts bytes over the
     * time after the handshake only.
     */
    private fun probeTlsGetViaLocalProxy(
        mode: LocalTunnelMode,
        host: String,
        connectHost: String,
        path: String,
        bytesLimit: Int,
        readTimeoutMs: Int = READ_TIMEOUT_MS
    ): TimedProbe {
        val start = SystemClock.elapsedRealtime()
        return runCatching {
            val local = Socket()
            local.soTimeout = readTimeoutMs
            val port = if (mode == LocalTunnelMode.SOCKS) DataStore.socksPort else DataStore.httpPort
            local.connect(InetSocketAddress("", port), CONNECT_TIMEOUT_MS)
            val connectedAt = SystemClock.elapsedRealtime()
            val tunnelError = when (mode) {
                LocalTunnelMode.SOCKS -> openSocksTunnel(local.getInputStream(), local.getOutputStream(), connectHost, 443)
                LocalTunnelMode.HTTP -> openHttpConnectTunnel(local.getInputStream(), local.getOutputStream(), connectHost, 443)
            }
            if (tunnelError != null) {
                // On a tunnel error the plain socket is closed here, because no TLS socket owns it
                // yet.
                local.close()
                return TimedProbe(false, SystemClock.elapsedRealtime() - start, "status=failed mode=${mode.label} connectHost=$connectHost $tunnelError")
            }
            val tunnelReadyAt = SystemClock.elapsedRealtime()
            // The TLS socket wraps the tunnelled socket and closes it together with itself
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(local, host, 443, true) as SSLSocket
            ssl.soTimeout = readTimeoutMs
            ssl.use { stream ->
                stream.startHandshake()
                val handshakeReadyAt = SystemClock.elapsedRealtime()
                val request = buildString {
                    append("GET ").append(path).append(" HTTP/1.1\r\n")
                    append("Host: ").append(host).append("\r\n")
                    // Browser-like request headers. Accept-Encoding: identity asks for an
                    // uncompressed body, and Connection: close lets the server end the stream,
                    // which readHttpProbeBytes accepts as completion.
                    append("User-Agent: Mozilla/5.0 (Linux; Android ").append(Build.VERSION.RELEASE)
                        .append("; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 FOBOS-Link-Probe/0.3.218\r\n")
                    append("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8\r\n")
                    append("Accept-Language: ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7\r\n")
                    append("Accept-Encoding: identity\r\n")
                    append("Upgrade-Insecure-Requests: 1\r\n")
                    append("Sec-Fetch-Dest: document\r\n")
                    append("Sec-Fetch-Mode: navigate\r\n")
                    append("Sec-Fetch-Site: none\r\n")
                    append("Connection: close\r\n\r\n")
                }
                stream.outputStream.write(request.toByteArray(Charsets.US_ASCII))
                stream.outputStream.flush()
                val read = readHttpProbeBytes(stream.inputStream, bytesLimit)
                val finished = SystemClock.elapsedRealtime()
                val downloadMs = (finished - handshakeReadyAt).coerceAtLeast(1)
                val downloadKbps = bytesToKbps(read.bytes.toLong(), downloadMs)
                // partial-max counts as success, because reaching bytesLimit means data was still
                // flowing. timeout and partial-timeout count as failures.
                val ok = read.status == "ok" || read.status == "partial-max"
                TimedProbe(
                    ok,
                    finished - start,
                    "status=${read.status} mode=${mode.label} connectHost=$connectHost " +
                        "http='${read.statusLine}' local=${connectedAt - start}ms tunnel=${tunnelReadyAt - connectedAt}ms tls=${handshakeReadyAt - tunnelReadyAt}ms " +
                        "firstByte=${read.firstByteMs ?: -1}ms bytes=${read.bytes}" +
                        " kbps=$downloadKbps total=${finished - start}ms"
                )
            }
        }.getOrElse { throwable ->
            val elapsed = SystemClock.elapsedRealtime() - start
            TimedProbe(
                false,
                elapsed,
                "status=failed mode=${mode.label} connectHost=$connectHost elapsed=${elapsed}ms error=${throwable.javaClass.simpleName}: ${throwable.message ?: ""}"
            )
        }
    }

    /**
     * Same measurement as the proxied form, but over the network's socket factory, or an unbound
     * Socket when network is null. The detail keeps the same token names, with local fixed at 0ms
     * and tunnel= holding the TCP connect time, so the parsers handle both forms alike.
     */
    private fun probeDirectTlsGet(
        network: Network?,
        host: String,
        path: String,
        bytesLimit: Int,
        readTimeoutMs: Int = READ_TIMEOUT_MS
    ): TimedProbe {
        val start = SystemClock.elapsedRealtime()
        return runCatching {
            val underlay = network?.socketFactory?.createSocket() ?: Socket()
            underlay.soTimeout = readTimeoutMs
            underlay.connect(InetSocketAddress(host, 443), CONNECT_TIMEOUT_MS)
            val connectedAt = SystemClock.elapsedRealtime()
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(underlay, host, 443, true) as SSLSocket
            ssl.soTimeout = readTimeoutMs
            ssl.use { stream ->
                stream.startHandshake()
                val handshakeReadyAt = SystemClock.elapsedRealtime()
                val request = buildString {
                    append("GET ").append(path).append(" HTTP/1.1\r\n")
                    append("Host: ").append(host).append("\r\n")
                    append("User-Agent: Mozilla/5.0 (Linux; Android ").append(Build.VERSION.RELEASE)
                        .append("; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 FOBOS-Link-Probe/0.3.218\r\n")
                    append("Accept: application/octet-stream,*/*\r\n")
                    append("Accept-Encoding: identity\r\n")
                    append("Connection: close\r\n\r\n")
                }
                stream.outputStream.write(request.toByteArray(Charsets.US_ASCII))
                stream.outputStream.flush()
                val read = readHttpProbeBytes(stream.inputStream, bytesLimit)
                val finished = SystemClock.elapsedRealtime()
                val downloadMs = (finished - handshakeReadyAt).coerceAtLeast(1)
                val downloadKbps = bytesToKbps(read.bytes.toLong(), downloadMs)
                val ok = read.status == "ok" || read.status == "partial-max"
                TimedProbe(
                    ok,
                    finished - start,
                    "status=${read.status} mode=direct-underlay connectHost=$host " +
                        "http='${read.statusLine}' local=0ms tunnel=${connectedAt - start}ms tls=${handshakeReadyAt - connectedAt}ms " +
                        "firstByte=${read.firstByteMs ?: -1}ms bytes=${read.bytes}" +
                        " kbps=$downloadKbps total=${finished - start}ms"
                )
            }
        }.getOrElse { throwable ->
            val elapsed = SystemClock.elapsedRealtime() - start
            TimedProbe(
                false,
                elapsed,
                "status=failed mode=direct-underlay connectHost=$host elapsed=${elapsed}ms error=${throwable.javaClass.simpleName}: ${throwable.message ?: ""}"
            )
        }
    }

    /**
     * Returns null when the proxy answered 200 and a stage string otherwise. The response headers
     * are drained up to the blank line so the TLS handshake starts on the tunneled bytes.
     */
    private fun openHttpConnectTunnel(
        input: InputStream,
        output: OutputStream,
        host: String,
        port: Int
    ): String? {
        val request = buildString {
            append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1\r\n")
            append("Host: ").append(host).append(":").append(port).append("\r\n")
            append("Proxy-Connection: keep-alive\r\n\r\n")
        }
        output.write(request.toByteArray(Charsets.US_ASCII))
        output.flush()
        val status = readHttpStatusLine(input)
        consumeHttpHeaders(input)
        return if (status.contains(" 200 ")) null else "stage=http-connect reply=$status"
    }

    /**
     * Minimal SOCKS5 client. It sends a greeting that offers only the no-authentication method,
     * then a CONNECT with an IPv4 address or a domain name. The reply's bound address is read and
     * discarded so the stream is left at the start of tunneled data. Returns null on success or a
     * stage=... description.
     */
    private fun openSocksTunnel(
        input: InputStream,
        output: OutputStream,
        host: String,
        port: Int
    ): String? {
        // Greeting bytes: version 5, one method offered, method 0 (no authentication).
        output.write(byteArrayOf(5, 1, 0))
        output.flush()
        val methodReply = readFully(input, 2)
        // The proxy must choose method 0. Any other choice, including 0xFF for no acceptable
        // method, is returned as a method-stage failure.
        if (methodReply[0].toInt() != 5 || methodReply[1].toInt() != 0) {
            return "stage=method reply=${methodReply.joinToString(",")}"
        }

        val ipv4 = parseIpv4Bytes(host)
        if (ipv4 != null) {
            // CONNECT header with address type 1, IPv4, followed by the four address bytes.
            output.write(byteArrayOf(5, 1, 0, 1))
            output.write(ipv4)
        } else {
            val domain = host.toByteArray(Charsets.UTF_8)
            // Address type 3 is a domain name preceded by a one-byte length.
            output.write(byteArrayOf(5, 1, 0, 3, domain.size.toByte()))
            output.write(domain)
        }
        // Port as two bytes, high byte first. For example, 443 is sent as 0x01, 0xBB.
        output.write(byteArrayOf((port shr 8).toByte(), (port and 0xFF).toByte()))
        output.flush()

        // Reply header: version, status, reserved byte and address type. Status 0 means success.
        // The bound address and the two port bytes are consumed even on failure.
        val reply = readFully(input, 4)
        val replyCode = reply[1].toInt() and 0xFF
        consumeSocksAddress(input, reply[3].toInt() and 0xFF)
        readFully(input, 2)
        return if (replyCode == 0) null else "stage=connect reply=$replyCode"
    }

    /**
     * Returns null unless the value has exactly four dot-separated integers in 0..255, so host
     * names go the domain route. A return inside the ByteArray initializer exits parseIpv4Bytes
     * itself.
     */
    private fun parseIpv4Bytes(value: String): ByteArray? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        return ByteArray(4) { index ->
            val number = parts[index].toIntOrNull() ?: return null
            if (number !in 0..255) return null
            number.toByte()
        }
    }

    /**
     * Reads the raw response into memory until the body is complete per Content-Length or a
     * 204/304 status, bytesLimit is reached, the stream ends, or a read times out. Header bytes
     * count toward both bytesLimit and the reported size.
     */
    private fun readHttpProbeBytes(input: InputStream, bytesLimit: Int): HttpReadResult {
        val readStartedAt = SystemClock.elapsedRealtime()
        val buffer = ByteArray(8192)
        val output = ByteArrayOutputStream()
        var headerEnd = -1
        var statusLine = "unknown"
        var contentLength: Int? = null
        var expectedTotal: Int? = null
        var firstByteMs: Long? = null

        while (output.size() < bytesLimit) {
            val read = try {
                // Each read is capped at the remaining budget, so the total never exceeds
                // bytesLimit.
                input.read(buffer, 0, minOf(buffer.size, bytesLimit - output.size()))
            } catch (_: SocketTimeoutException) {
                // A timeout ends reading without throwing. It shows only as timeout, or
                // partial-timeout when some bytes had already arrived.
                return HttpReadResult(if (output.size() > 0) "partial-timeout" else "timeout", statusLine, output.size(), firstByteMs)
            }
            if (read < 0) break
            if (read == 0) continue
            if (firstByteMs == null) {
                firstByteMs = SystemClock.elapsedRealtime() - readStartedAt
            }
            output.write(buffer, 0, read)

            // Until the header end is found, the whole buffer is copied and scanned again after
            // every read. After that only the size is compared.
            if (headerEnd < 0) {
                val current = output.toByteArray()
                headerEnd = findHeaderEnd(current)
                if (headerEnd >= 0) {
                    val headers = current.copyOfRange(0, headerEnd).toString(Charsets.ISO_8859_1)
                    statusLine = headers.lineSequence().firstOrNull()?.ifBlank { "unknown" } ?: "unknown"
                    val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
                    // Prefixing a newline lets the pattern find Content-Length on any header line,
                    // case-insensitively. The first match wins.
                    contentLength = Regex("(?i)\\r?\\ncontent-length:\\s*(\\d+)").find("\n$headers")
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.toIntOrNull()
                    // Responses without a body end right after the header block
                    expectedTotal = when {
                        status == 204 || status == 304 -> headerEnd + 4
                        // For example, a header end at offset 200 with Content-Length 1000 gives
                        // 200 + 4 + 1000 = 1204 bytes expected, capped at bytesLimit. A response
                        // without a length is read until the stream closes, a timeout occurs or
                        // the cap is hit.
                        contentLength != null -> minOf(headerEnd + 4 + contentLength, bytesLimit)
                        else -> null
                    }
                    if (expectedTotal != null && output.size() >= expectedTotal) {
                        return HttpReadResult("ok", statusLine, output.size(), firstByteMs)
                    }
                }
            } else if (expectedTotal != null && output.size() >= expectedTotal) {
                return HttpReadResult("ok", statusLine, output.size(), firstByteMs)
            }
        }
        // Ending below the cap means the stream ended, which is reported as ok.
        return HttpReadResult(if (output.size() >= bytesLimit) "partial-max" else "ok", statusLine, output.size(), firstByteMs)
    }

    /**
     * Offset of the first CR LF CR LF, which is where the blank line begins. Callers add 4 to step
     * past it. Returns -1 when the sequence is absent.
     */
    private fun findHeaderEnd(data: ByteArray): Int {
        for (index in 0 until data.size - 3) {
            if (data[index] == '\r'.code.toByte() &&
                data[index + 1] == '\n'.code.toByte() &&
                data[index + 2] == '\r'.code.toByte() &&
                data[index + 3] == '\n'.code.toByte()
            ) {
                return index
            }
        }
        return -1
    }

    /**
     * Loops because a single read may return fewer bytes than asked. A stream end before size
     * bytes fails the check with IllegalStateException, which the probe wrappers catch.
     */
    private fun readFully(input: InputStream, size: Int): ByteArray {
        val result = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(result, offset, size - offset)
            check(read >= 0) { "unexpected EOF" }
            offset += read
        }
        return result
    }

    /**
     * Skips a SOCKS5 bound address by its type: 4 bytes for IPv4, a length-prefixed name for type
     * 3, 16 bytes for IPv6. Any other type reads nothing.
     */
    private fun consumeSocksAddress(input: InputStream, addressType: Int) {
        when (addressType) {
            1 -> readFully(input, 4)
            3 -> {
                val length = readFully(input, 1)[0].toInt() and 0xFF
                readFully(input, length)
            }
            4 -> readFully(input, 16)
        }
    }


    private fun remoteDnsEndpoint(): Pair<String, Int>? {
        val remoteDns = listByLineOrComma(DataStore.remoteDns)
            .firstOrNull { it.trim().startsWith("tcp://", true) }
            ?.trim()
            ?: FobosDeployment.resolveRuntimeDns(DataStore.remoteDns)
                .takeIf { it.startsWith("tcp://", true) }
            ?: return null
        val uri = URI(remoteDns)
        val host = uri.host ?: return null
        return host to if (uri.port > 0) uri.port else 53
    }

    /**
     * Uses the underlying network's socket factory, so the query does not pass through the tunnel.
     * The short DNS timeouts apply.
     */
    private fun queryRemoteTcpDns(network: Network, host: String, port: Int, domain: String, queryType: Int): List<String> {
        val query = buildDnsQuery(domain, queryType)
        return network.socketFactory.createSocket().use { socket ->
            socket.soTimeout = DNS_READ_TIMEOUT_MS
            socket.connect(InetSocketAddress(host, port), DNS_CONNECT_TIMEOUT_MS)
            queryTcpDnsOnConnectedSocket(socket, query, queryType)
        }
    }

    private fun tunneledRemoteDns(host: String, queryType: Int): DnsProbe {
        val remoteDns = listByLineOrComma(DataStore.remoteDns)
            .firstOrNull { it.trim().startsWith("tcp://", true) }
            ?.trim()
            ?: FobosDeployment.resolveRuntimeDns(DataStore.remoteDns)
                .takeIf { it.startsWith("tcp://", true) }
            ?: return DnsProbe(false, 0L, emptyList(), listOf("no-tcp-remote-dns"))
        return tunneledTcpDns(remoteDns, host, queryType, "remote")
    }

    private fun tunneledFallbackDns(host: String, queryType: Int): DnsProbe {
        return tunneledTcpDns(FobosDeployment.resolveRuntimeDns("tcp://1.1.1.1"), host, queryType, "fallback")
    }

    /**
     * Tries serverUrl first, then each FobosDeployment.TUNNELED_EMERGENCY_DNS entry, each over a
     * fresh SOCKS tunnel, and returns on the first non-empty clean answer list. Entries that do
     * not parse are dropped, and duplicates are tried once. Errors collect under label for the
     * first server and label-emergency for the rest.
     */
    private fun tunneledTcpDns(serverUrl: String, host: String, queryType: Int, label: String): DnsProbe {
        val servers = (listOf(serverUrl) + FobosDeployment.TUNNELED_EMERGENCY_DNS)
            .mapNotNull { tcpDnsEndpoint(it) }
            .distinct()
        if (servers.isEmpty()) return DnsProbe(false, 0L, emptyList(), listOf("$label-host-empty"))
        val start = SystemClock.elapsedRealtime()
        val errors = mutableListOf<String>()
        for ((index, server) in servers.withIndex()) {
            val result = runCatching {
                Socket().use { socket ->
                    socket.soTimeout = DNS_READ_TIMEOUT_MS
                    socket.connect(InetSocketAddress("", DataStore.socksPort), DNS_CONNECT_TIMEOUT_MS)
                    val input = socket.getInputStream()
                    val output = socket.getOutputStream()
                    // A SOCKS failure is raised as an exception so runCatching records it like any
                    // other error.
                    openSocksTunnel(input, output, server.first, server.second)?.let { error(it) }
                    queryTcpDnsOnConnectedSocket(socket, buildDnsQuery(host, queryType), queryType)
                        .filterNot { isPoisoned(it) }
                        .distinct()
                }
            }
            val phase = if (index == 0) label else "$label-emergency"
            result.onSuccess { answers ->
                if (answers.isNotEmpty()) {
                    return DnsProbe(
                        ok = true,
                        elapsedMs = SystemClock.elapsedRealtime() - start,
                        answers = answers,
                        errors = emptyList(),
                    )
                } else {
                    errors += "$phase:empty"
                }
            }.onFailure { error ->
                errors += "$phase:${error.javaClass.simpleName}:${error.message.orEmpty()}"
            }
        }
        return DnsProbe(false, SystemClock.elapsedRealtime() - start, emptyList(), errors.distinct())
    }

    /**
     * An unparseable URL gives null through runCatching. The inner return also yields null when
     * the URI has no host.
     */
    private fun tcpDnsEndpoint(serverUrl: String): Pair<String, Int>? {
        return runCatching {
            val uri = URI(serverUrl)
            val host = uri.host ?: return null
            host to if (uri.port > 0) uri.port else 53
        }.getOrNull()
    }

    /**
     * DNS over TCP prefixes each message with a two-byte big-endian length. The reply is read the
     * same way and fully, so a short reply throws EOFException.
     */
    private fun queryTcpDnsOnConnectedSocket(socket: Socket, query: ByteArray, queryType: Int): List<String> {
        DataOutputStream(socket.getOutputStream()).apply {
            writeShort(query.size)
            write(query)
            flush()
        }
        val stream = DataInputStream(socket.getInputStream())
        val length = stream.readUnsignedShort()
        val response = ByteArray(length).also { stream.readFully(it) }
        return parseDnsResponse(response, queryType)
    }

    /**
     * Header fields: an ID from the low 16 bits of the uptime clock, flags 0x0100 asking for
     * recursion, one question and no other records. The name follows as length-prefixed labels
     * ending in a zero byte, then the query type and class 1 (Internet).
     */
    private fun buildDnsQuery(domain: String, queryType: Int): ByteArray {
        val transactionId = (SystemClock.elapsedRealtime() and 0xffffL).toInt()
        return ByteArrayOutputStream().apply {
            writeDnsShort(transactionId)
            writeDnsShort(0x0100)
            writeDnsShort(1)
            writeDnsShort(0)
            writeDnsShort(0)
            writeDnsShort(0)
            domain.trim().trimEnd('.').split('.').forEach { label ->
                val bytes = label.toByteArray(Charsets.US_ASCII)
                // An empty or over-63-byte label throws, for example from 'a..b' or a leading dot.
                // Both callers build the query inside runCatching.
                require(bytes.size in 1..63) { "invalid DNS label" }
                write(bytes.size)
                write(bytes)
            }
            write(0)
            writeDnsShort(queryType)
            writeDnsShort(1)
        }.toByteArray()
    }

    /**
     * Skips the 12-byte header and the question section, then walks the answer records. It keeps
     * only records of the queried type and class 1 whose data is 4 or 16 bytes, converted to
     * address strings, and steps over CNAME and other records. A packet shorter than the header,
     * or a question running past the end, gives no answers.
     */
    private fun parseDnsResponse(packet: ByteArray, queryType: Int): List<String> {
        if (packet.size < 12) return emptyList()
        val questionCount = packet.readDnsShort(4)
        val answerCount = packet.readDnsShort(6)
        var offset = 12
        repeat(questionCount) {
            offset = packet.skipDnsName(offset) + 4
            if (offset > packet.size) return emptyList()
        }
        val answers = mutableListOf<String>()
        repeat(answerCount) {
            offset = packet.skipDnsName(offset)
            if (offset + 10 > packet.size) return answers
            val type = packet.readDnsShort(offset)
            val recordClass = packet.readDnsShort(offset + 2)
            val address = offset + 10
            val length = packet.readDnsShort(offset + 8)
            offset = address + length
            if (offset > packet.size) {
                // Truncated record data: resume right after the fixed record header.
                offset = address
                return@repeat
            }
            // The 4- or 16-byte length check keeps InetAddress.getByAddress from receiving data of
            // an invalid size.
            if (type == queryType && recordClass == 1 && (length == 4 || length == 16)) {
                InetAddress.getByAddress(packet.copyOfRange(address, offset)).hostAddress?.let(answers::add)
            }
        }
        return answers
    }

    /**
     * Returns the offset just past a name: after the terminating zero byte, or two bytes past a
     * compression pointer (top two bits set). A name that runs off the end returns size.
     */
    private fun ByteArray.skipDnsName(start: Int): Int {
        var offset = start
        while (offset < size) {
            val length = this[offset].toInt() and 0xff
            if (length == 0) return offset + 1
            // A compression pointer ends the name after two bytes.
            if (length and 0xc0 == 0xc0) return offset + 2
            offset += 1 + length
        }
        return size
    }

    /**
     * Reads an unsigned big-endian 16-bit value from two bytes.
     */
    private fun ByteArray.readDnsShort(offset: Int): Int {
        return (this[offset].toInt() and 0xff shl 8) or (this[offset + 1].toInt() and 0xff)
    }

    private fun ByteArrayOutputStream.writeDnsShort(value: Int) {
        write((value shr 8) and 0xff)
        write(value and 0xff)
    }

    /**
     * Reads one line up to LF, dropping CR, stopping at 256 bytes. A blank line is returned as the
     * word empty.
     */
    private fun readHttpStatusLine(input: InputStream): String {
        val bytes = ArrayList<Byte>(64)
        while (bytes.size < 256) {
            val read = input.read()
            if (read < 0 || read == '\n'.code) break
            if (read != '\r'.code) bytes += read.toByte()
        }
        return String(bytes.toByteArray(), Charsets.US_ASCII).ifBlank { "empty" }
    }

    // Reads until the blank line that ends the header block, or until the stream ends.
    private fun consumeHttpHeaders(input: InputStream) {
        // Keeps the last three bytes so that a fourth can complete the CR LF CR LF sequence.
        var third = -1
        var second = -1
        var last = -1
        while (true) {
            val read = input.read()
            if (read < 0 || third == '\r'.code && second == '\n'.code && last == '\r'.code && read == '\n'.code) return
            third = second
            second = last
            last = read
        }
    }

    /**
     * Status priority: any poisoned answer, then ok when answers exist, then failed when errors
     * exist, otherwise empty. The leading status/ms layout is what performanceLens parses.
     */
    private fun dnsSummary(probe: DnsProbe): String {
        val poisoned = probe.answers.any { isPoisoned(it) }
        val ipv4 = probe.answers.count { it.contains('.') }
        val ipv6 = probe.answers.count { it.contains(':') }
        val status = when {
            poisoned -> "poisoned"
            probe.answers.isNotEmpty() -> "ok"
            probe.errors.isNotEmpty() -> "failed"
            else -> "empty"
        }
        return "$status/${probe.elapsedMs}ms/ipv4=$ipv4/ipv6=$ipv6" +
            "/sample=${probe.answers.take(3).joinToString(",")}" +
            "/errors=${probe.errors.take(2).joinToString("|")}"
    }

    /**
     * Latency figures cover successful probes only. Up to two failure details are appended, joined
     * by |.
     */
    private fun summarizeTimed(prefix: String, results: List<TimedProbe>): String {
        val ok = results.filter { it.ok }
        val failed = results.size - ok.size
        val latencies = ok.map { it.elapsedMs }
        val latency = if (latencies.isEmpty()) {
            "min=- avg=- max=-"
        } else {
            "min=${latencies.min()}ms avg=${latencies.average().toLong()}ms max=${latencies.max()}ms"
        }
        val errors = results.filterNot { it.ok }.take(2).joinToString("|") { it.detail }
        return "$prefix ok=${ok.size}/${results.size} failed=$failed $latency errors=$errors"
    }
    /**
     * ok counts runs with any answer, poisoned ones included, while unique counts only clean
     * distinct addresses.
     */
    private fun dnsRepeatSummary(results: List<DnsProbe>): String {
        val ok = results.filter { it.answers.isNotEmpty() }
        val unique = ok.flatMap { it.answers }.filter { !isPoisoned(it) }.distinct()
        val errors = results.flatMap { it.errors }.distinct().take(3).joinToString("|")
        val latencies = ok.map { it.elapsedMs }
        val latency = if (latencies.isEmpty()) {
            "min=- avg=- max=-"
        } else {
            "min=${latencies.min()}ms avg=${latencies.average().toLong()}ms max=${latencies.max()}ms"
        }
        return "ok=${ok.size}/${results.size} $latency unique=${unique.size} sample=${
            unique.take(
                5
            ).joinToString(",")
        } errors=$errors"
    }

    /**
     * Percentiles use successful results only and need sorted lists. Failed fetches add only their
     * count and up to two error details. performanceLens expects ok=, failed=, slow>..ms=, max=
     * and firstByteP90= in this order.
     */
    private fun payloadVariantSummary(prefix: String, results: List<TimedProbe>): String {
        val ok = results.filter { it.ok }
        val failed = results.size - ok.size
        val elapsed = ok.map { it.elapsedMs }.sorted()
        val tls = ok.mapNotNull { extractDetailLong(it.detail, "tls") }.sorted()
        val firstByte =
            ok.mapNotNull { extractDetailLong(it.detail, "firstByte") }.filter { it >= 0 }.sorted()
        val kbps = ok.mapNotNull { extractDetailLong(it.detail, "kbps") }
        val bytes = ok.mapNotNull { extractDetailLong(it.detail, "bytes") }
        val latency = if (elapsed.isEmpty()) {
            "min=- p50=- p90=- max=-"
        } else {
            "min=${elapsed.first()}ms p50=${percentile(elapsed, 50)}ms p90=${
                percentile(
                    elapsed,
                    90
                )
            }ms max=${elapsed.last()}ms"
        }
        val tlsSummary = if (tls.isEmpty()) {
            "tlsP50=- tlsP90=-"
        } else {
            "tlsP50=${percentile(tls, 50)}ms tlsP90=${percentile(tls, 90)}ms"
        }
        val firstByteSummary = if (firstByte.isEmpty()) {
            "firstByteP50=- firstByteP90=-"
        } else {
            "firstByteP50=${percentile(firstByte, 50)}ms firstByteP90=${percentile(firstByte, 90)}ms"
        }
        val throughput = if (kbps.isEmpty()) {
            "kbpsMin=- kbpsAvg=-"
        } else {
            "kbpsMin=${kbps.min()} kbpsAvg=${kbps.average().toLong()}"
        }
        val bytesSummary = if (bytes.isEmpty()) {
            "bytesMax=- bytesAvg=-"
        } else {
            "bytesMax=${bytes.max()} bytesAvg=${bytes.average().toLong()}"
        }
        val slow = ok.count { it.elapsedMs > PAYLOAD_SLOW_MS }
        val errors = results.filter { !it.ok }.take(2).joinToString("|") { it.detail }
        return buildString {
            append(prefix)
            append(" ok=").append(ok.size).append('/').append(results.size)
            append(" failed=").append(failed)
            append(" slow>2500ms=").append(slow)
            append(' ').append(latency)
            append(' ').append(tlsSummary)
            append(' ').append(firstByteSummary)
            append(' ').append(throughput)
            append(' ').append(bytesSummary)
            append(" errors=").append(errors)
        }
    }

    /**
     * Short form for race and prewarm lines. A missing timing shows as -1 ms and a missing rate as
     * 0.
     */
    private fun compactPayloadDetail(detail: String): String {
        val tls = extractDetailLong(detail, "tls")
        val firstByte = extractDetailLong(detail, "firstByte")
        val kbps = extractDetailLong(detail, "kbps")
        val status = Regex("status=([^\\s]+)").find(detail)?.groupValues?.getOrNull(1).orEmpty()
        return "status=$status tls=${tls ?: -1}ms firstByte=${firstByte ?: -1}ms kbps=${kbps ?: 0L}"
    }

    /**
     * Summarizes previously produced report lines by regex. Network inventory lines give active
     * bandwidth, connect-matrix lines give SOCKS counts, domain-matrix lines give slow DNS, and
     * payload lines are read in both the multi-run and the single-result format. It reads only
     * text, so changing any of those token formats changes its numbers.
     */
    fun performanceLens(
        lines: List<String>,
        level: ProbeLevel,
        targetCount: Int,
        elapsedMs: Long
    ): String {
        var activeDownKbps = 0
        var activeUpKbps = 0
        var socksAttempts = 0
        var socksFailures = 0
        var socksMaxAvgMs = 0L
        var dnsSlow = 0
        var androidSlow = 0
        val dnsSamples = mutableListOf<String>()
        var payloadOk = 0
        var payloadTotal = 0
        var payloadFailed = 0
        var payloadSlow = 0
        var payloadMs = 0L
        var firstByteMs = 0L
        val slowHosts = linkedMapOf<String, Long>()

        lines.forEach { line ->
            Regex("network=\\S+ active=true .*down=(\\d+)kbps up=(\\d+)kbps").find(line)
                ?.let { match ->
                    match.groupValues[1].toIntOrNull()?.let { activeDownKbps = it }
                    match.groupValues[2].toIntOrNull()?.let { activeUpKbps = it }
                }
            Regex("connect-matrix group=([^\\s]+) host=([^\\s]+) socks ok=(\\d+)/(\\d+) failed=(\\d+) min=(\\d+)ms avg=(\\d+)ms max=(\\d+)ms").find(
                line
            )?.let { match ->
                socksAttempts += match.groupValues[4].toIntOrNull() ?: 0
                socksFailures += match.groupValues[5].toIntOrNull() ?: 0
                socksMaxAvgMs = maxOf(socksMaxAvgMs, match.groupValues[7].toLongOrNull() ?: 0L)
            }
            if (line.contains("domain-matrix ")) {
                val host = Regex("host=([^\\s]+)").find(line)?.groupValues?.getOrNull(1).orEmpty()
                val fields =
                    Regex("(android|remoteDirectA|tunneledRuntimeA|fallbackA)=([a-z-]+)/(\\d+)ms").findAll(
                        line
                    )
                fields.forEach { field ->
                    val label = field.groupValues[1]
                    val status = field.groupValues[2]
                    val ms = field.groupValues[3].toLongOrNull() ?: 0L
                    // A DNS field counts as slow when its status is not ok or it took 900 ms or
                    // more, and at most eight samples are kept. Android lookups of 1500 ms or more
                    // are also counted separately.
                    if (status != "ok" || ms >= 900L) {
                        dnsSlow++
                        if (dnsSamples.size < 8) dnsSamples += "$host:$label=$status/${ms}ms"
                    }
                    if (label == "android" && ms >= 1500L) androidSlow++
                }
            }
            // Matches the soak and burst summaries and any payload line with ok=a/b. The else
            // branch handles the single-result lines from tlsPayloadProbe.
            val payloadMatch =
                Regex("payload(?:-soak|-burst)? group=([^\\s]+) host=([^\\s]+).*?ok=(\\d+)/(\\d+) failed=(\\d+).*?slow>\\d+ms=(\\d+).*?max=([-\\d]+)ms.*?firstByteP90=([-\\d]+)ms").find(
                    line
                )
            if (payloadMatch != null) {
                val host = payloadMatch.groupValues[2]
                val okCount = payloadMatch.groupValues[3].toIntOrNull() ?: 0
                val totalCount = payloadMatch.groupValues[4].toIntOrNull() ?: 0
                val failedCount = payloadMatch.groupValues[5].toIntOrNull() ?: 0
                val slowCount = payloadMatch.groupValues[6].toIntOrNull() ?: 0
                val maxMs = payloadMatch.groupValues[7].toLongOrNull() ?: 0L
                val firstByte = payloadMatch.groupValues[8].toLongOrNull() ?: 0L
                payloadOk += okCount
                payloadTotal += totalCount
                payloadSlow += slowCount
                payloadFailed += failedCount
                payloadMs = maxOf(payloadMs, maxMs)
                firstByteMs = maxOf(firstByteMs, firstByte)
                if (slowCount > 0 || failedCount > 0 || maxMs >= 2500L) {
                    slowHosts[host] = maxOf(slowHosts[host] ?: 0L, maxMs)
                }
            } else if (line.contains("payload group=") && line.contains(" total=")) {
                val host = Regex("host=([^\\s]+)").find(line)?.groupValues?.getOrNull(1).orEmpty()
                val status =
                    Regex("status=([^\\s]+)").find(line)?.groupValues?.getOrNull(1).orEmpty()
                val total = extractDetailLong(line, "total") ?: 0L
                val firstByte = extractDetailLong(line, "firstByte") ?: 0L
                // A single-result line counts as one attempt. partial statuses count as ok, and
                // 2500 ms or more counts as slow.
                payloadTotal++
                if (status != "ok" && !status.startsWith("partial")) payloadFailed++ else payloadOk++
                if (total >= 2500L) payloadSlow++
                payloadMs = maxOf(payloadMs, total)
                firstByteMs = maxOf(firstByteMs, firstByte)
                if (total >= 2500L || status == "timeout" || status == "failed") {
                    slowHosts[host] = maxOf(slowHosts[host] ?: 0L, total)
                }
            }
        }

        // core-fast needs no SOCKS failures, no failed or slow payloads, no slow DNS and a largest
        // SOCKS average between 1 and 150 ms. A 120 ms SOCKS average with one slow DNS field gives
        // core-ok-local-dns-or-cdn-variance. With no parsed connect lines the average stays 0, so
        // neither of the first two verdicts can be reached.
        val verdict = when {
            socksFailures == 0 && socksMaxAvgMs in 1L..150L && payloadFailed == 0 && payloadSlow == 0 && dnsSlow == 0 -> "core-fast"
            socksFailures == 0 && socksMaxAvgMs in 1L..150L && (payloadSlow > 0 || dnsSlow > 0) -> "core-ok-local-dns-or-cdn-variance"
            socksFailures > 0 || payloadFailed > 0 -> "needs-host-level-review"
            else -> "insufficient-samples"
        }
        val loadNote = when {
            level.heavyMatrices -> "full/deep diagnostics run DNS repeats, payload soak, burst and CDN race; do not judge normal browsing speed while REC is running"
            else -> "quick diagnostics has low probe load"
        }

        return buildString {
            appendLine("FOBOS Performance Lens 0.3.37")
            appendLine("verdict=$verdict")
            appendLine("diagnosticLoad level=${level.id} heavy=${level.heavyMatrices} targets=$targetCount elapsed=${elapsedMs}ms note=$loadNote")
            appendLine("network activeDown=${activeDownKbps}kbps activeUp=${activeUpKbps}kbps")
            appendLine("corePath socksConnectAttempts=$socksAttempts socksConnectFailures=$socksFailures socksConnectMaxAvg=${socksMaxAvgMs}ms")
            appendLine("payload ok=$payloadOk/$payloadTotal failed=$payloadFailed slow>2500ms=$payloadSlow max=${payloadMs}ms firstByteMax=${firstByteMs}ms")
            appendLine("dns slowOrFailed>=900ms=${dnsSlow} androidSlow>=1500ms=${androidSlow} samples=${dnsSamples.joinToString("; ").ifBlank { "none" }}")
            // Up to eight hosts, sorted by their worst time, slowest first.
            append("slowHosts=${slowHosts.entries.sortedByDescending { it.value }.take(8).joinToString("; ") { "${it.key}=${it.value}ms" }.ifBlank { "none" }}")
        }.trim()
    }


    /**
     * storedAt is on the uptime clock, so cache ages are not affected by wall-clock changes.
     */
    private data class DnsCacheEntry(
        val answers: List<String>,
        val storedAt: Long,
    )

    /**
     * ok and answers are independent: remoteDns can report ok with no answers, and stale-cache
     * hits report ok with no errors.
     */
    private data class DnsProbe(
        val ok: Boolean,
        val elapsedMs: Long,
        val answers: List<String>,
        val errors: List<String>,
    )

    /**
     * bytes includes the header bytes. firstByteMs is null when nothing was read.
     */
    private data class HttpReadResult(
        val status: String,
        val statusLine: String,
        val bytes: Int,
        val firstByteMs: Long?,
    )

    private fun performanceLensEntry(it: Map.Entry<*, *>) = "${it.key}=${it.value}"

    /**
     * Floor-index rank over an already sorted list: index = floor((n-1)*p/100). For n=5 and p=90
     * that is floor(3.6) = 3, the fourth value. Empty input gives 0.
     */
    private fun percentile(sorted: List<Long>, percentile: Int): Long {
        if (sorted.isEmpty()) return 0L
        val index = ((sorted.size - 1) * percentile / 100.0).toInt().coerceIn(0, sorted.lastIndex)
        return sorted[index]
    }

    /**
     * Finds the first key= followed by an optional minus sign and digits. No boundary is required
     * before the key, so it also matches at the end of a longer name with the same ending.
     */
    private fun extractDetailLong(detail: String, key: String): Long? {
        return Regex(Regex.escape(key) + "=(-?\\d+)").find(detail)
            ?.groupValues
            ?.getOrNull(1)
            ?.toLongOrNull()
    }

    /**
     * Callers use null to mean no successful samples, so a finding can be skipped instead of
     * comparing against 0.
     */
    private fun averageOrNull(values: List<Long>): Double? {
        if (values.isEmpty()) return null
        return values.average()
    }

    /**
     * Returns the first address containing a dot that is not poisoned. Plain IPv6 strings have no
     * dots and are skipped.
     */
    private fun firstUsableIpv4(values: List<String>): String? {
        return values.firstOrNull { address ->
            address.contains('.') && !isPoisoned(address)
        }
    }

    /**
     * Checks for four dot-separated integers in 0..255. It decides whether a connect host is an IP
     * worth scoring.
     */
    private fun isLikelyIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { part -> part.toIntOrNull() in 0..255 }
    }



    /**
     * Remote-DNS app domains and app proxy domains both map to proxy and are checked before the
     * direct domains, so a host that appears in a proxy list and in the direct list is expected on
     * proxy.
     */
    private fun expectedRoute(host: String): String {
        val normalized = host.lowercase().trimEnd('.')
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
            val domain = rule.substringAfter(':').lowercase().trimEnd('.')
            // full: needs exact equality, domain: also accepts subdomains, and any other rule
            // needs equality. Both sides are lowercased, so matching ignores case.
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

    /**
     * Only these exact values count as poisoned. Any other answer passes.
     */
    private fun isPoisoned(answer: String): Boolean {
        return answer.isEmpty() || answer == "0.0.0.0" || answer == "::1"
    }

    private fun preferIPv4(addresses: Array<InetAddress>): InetAddress? {
        return addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull()
    }

    /**
     * One line per network. Its active= and down=/up= kbps layout is what performanceLens reads
     * for the active network's bandwidth.
     */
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
            "internet=$internet notVpn=$notVpn notMetered=$notMetered down=${down}kbps up=${up}kbps"
    }

    /**
     * Only the number of routes is printed, not the routes themselves.
     */
    private fun describeLinkProperties(link: LinkProperties): String {
        val privateDns = "privateDnsActive=${link.isPrivateDnsActive} privateDns=${link.privateDnsServerName.orEmpty()}"
        val addresses = link.linkAddresses.joinToString(",") { it.address.hostAddress.orEmpty() }
        val dns = link.dnsServers.joinToString(",") { it.hostAddress.orEmpty() }
        return "link iface=${link.interfaceName.orEmpty()} mtu=${link.mtu} domains=${link.domains.orEmpty()} " +
            "$privateDns dns=$dns addresses=$addresses routes=${link.routes.size}"
    }

    /**
     * Joins every transport present with +, whereas telegramNetworkProfile and adaptiveNetworkKey
     * pick only one.
     */
    private fun transportSummary(caps: NetworkCapabilities?): String {
        if (caps == null) return "unknown"
        val out = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bluetooth")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
        }
        return out.ifEmpty { listOf("unknown") }.joinToString("+")
    }

    /**
     * Null capabilities read as false for every capability.
     */
    private fun NetworkCapabilities?.hasCapabilityCompat(capability: Int): Boolean {
        return this != null && hasCapability(capability)
    }

    /**
     * Any one threshold is enough. For example, a window that peaks at 6500 kbps counts as
     * captured even with only 3 MiB received.
     */
    private fun telegramWorkloadCaptured(
        rxBytes: Long,
        avgRxKbps: Long,
        peakRxKbps: Long,
    ): Boolean {
        return rxBytes >= TELEGRAM_APP_WORKLOAD_MIN_RX_BYTES ||
            avgRxKbps >= TELEGRAM_APP_WORKLOAD_MIN_AVG_RX_KBPS ||
            peakRxKbps >= TELEGRAM_APP_WORKLOAD_MIN_PEAK_RX_KBPS
    }



    /**
     * detail is a space-separated key=value string that other helpers parse again with regexes.
     * elapsedMs is measured on the uptime clock from before the socket is opened.
     */
    private data class TimedProbe(
        val ok: Boolean,
        val elapsedMs: Long,
        val detail: String,
    )

    /**
     * Used for both per-UID and device-wide counters. supported=false means at least one counter
     * read returned TrafficStats.UNSUPPORTED.
     */
    private data class UidTrafficSample(
        val rxBytes: Long,
        val txBytes: Long,
        val supported: Boolean,
    )

    /**
     * Defaults depend on earlier fields: payloadProbe is on only when a path is given, strictDns
     * is on when either probe runs, and maxBytes (read as bytesLimit) defaults to 131072 bytes.
     */
    internal data class Target(
        val group: String,
        val host: String,
        val path: String? = null,
        val maxBytes: Int = 128 * 1024,
        val connectProbe: Boolean = true,
        val payloadProbe: Boolean = path != null,
        val strictDns: Boolean = connectProbe || payloadProbe,
        val fallbackSensitive: Boolean = false,
        val checkCertificate: Boolean = true,
    ) {
        /**
         * Alias the probes read. maxBytes is the constructor name used in the target list.
         */
        val bytesLimit get() = maxBytes
    }

    /**
     * One recorder window rebuilt from its report line. nonZeroPercent is the share of one-second
     * samples with traffic, and 0 when the line had no stall summary.
     */
    data class TelegramRecorderEvidence(
        val phase: String,
        val status: String,
        val workloadLevel: String,
        val rxBytes: Long,
        val avgRxKbps: Long,
        val peakRxKbps: Long,
        val workloadSource: String,
        val streamingVerdict: String,
        val networkProfile: String,
        val nonZeroPercent: Int,
    )

}
