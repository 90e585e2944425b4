package io.nekohasekai.sagernet.utils

import android.app.ActivityManager
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.StatFs
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.FobosAppPlaybooks
import io.nekohasekai.sagernet.database.FobosBatteryGovernor
import io.nekohasekai.sagernet.database.FobosQualityEngine
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a layered network probe over a fixed pool of targets, with quick, deep and full levels.
 */
object FobosLayeredProbe {
    /**
     * Each level turns on more work than the one before it. QUICK enables neither flag, DEEP adds
     * the heavy matrices, and FULL also widens the pool to every target.
     */
    enum class ProbeLevel(
        val id: String,
        val heavyMatrices: Boolean,
        val fullTargetPool: Boolean,
    ) {
        QUICK("quick", false, false),
        DEEP("deep", true, false),
        FULL("full", true, true),
    }

    private const val CONNECT_TIMEOUT_MS = 3500
    private const val READ_TIMEOUT_MS = 3000
    private const val DNS_CONNECT_TIMEOUT_MS = 700
    private const val DNS_READ_TIMEOUT_MS = 900
    /**
     * 5 minutes, which is 300,000 ms.
     */
    private const val DNS_CACHE_TTL_MS = 5 * 60_000L
    /**
     * 30 minutes, which is 1,800,000 ms.
     */
    private const val DNS_STALE_CACHE_TTL_MS = 30 * 60_000L
    private const val DNS_ATTEMPTS = 1
    private const val DNS_RETRY_BACKOFF_MS = 120L
    private const val CDN_RACE_IP_LIMIT = 2
    private const val PAYLOAD_BURST_ATTEMPTS = 4
    private const val PAYLOAD_BURST_MAX_FAILURES = 2
    private const val PAYLOAD_SOAK_DOMAIN_ATTEMPTS = 2
    private const val PAYLOAD_SOAK_VARIANT_ATTEMPTS = 1
    private const val PAYLOAD_SLOW_MS = 2500L
    private const val REPEAT_CONNECT_ATTEMPTS = 2
    private const val SERVER_REPEAT_ATTEMPTS = 3
    private const val THROUGHPUT_UNIT = "kilobits-per-second"
    private const val TELEGRAM_APP_LIVE_WINDOW_MS = 60_000L
    private const val TELEGRAM_APP_SAMPLE_INTERVAL_MS = 1_000L
    private const val TELEGRAM_APP_WEB_DIAGNOSTIC_POLICY = "app-workload-authoritative-web-api-media-controls-secondary-two-recorder-windows"
    private const val TELEGRAM_APP_WORKLOAD_POLICY = "streaming-large-download-required-min-rx-4MiB-or-avg-1500kbps-or-peak-6000kbps-partial-from-1MiB-or-512avg-or-2000peak"
    private const val TELEGRAM_APP_WORKLOAD_MIN_AVG_RX_KBPS = 1_500L
    private const val TELEGRAM_APP_WORKLOAD_MIN_PEAK_RX_KBPS = 6_000L
    /**
     * 4 MiB, which is 4,194,304 bytes.
     */
    private const val TELEGRAM_APP_WORKLOAD_MIN_RX_BYTES = 4L * 1024L * 1024L
    private const val TELEGRAM_APP_WORKLOAD_PARTIAL_MIN_AVG_RX_KBPS = 512L
    private const val TELEGRAM_APP_WORKLOAD_PARTIAL_MIN_PEAK_RX_KBPS = 2_000L
    /**
     * 1 MiB, which is 1,048,576 bytes. The partial limits sit below their full counterparts: 1 MiB
     * against 4 MiB, 512 against 1,500 kbps, and 2,000 against 6,000 kbps.
     */
    private const val TELEGRAM_APP_WORKLOAD_PARTIAL_MIN_RX_BYTES = 1L * 1024L * 1024L
    /**
     * 256 KiB, which is 262,144 bytes.
     */
    private const val TELEGRAM_CONTROL_BYTES_USEFUL_MIN = 256 * 1024
    private const val TELEGRAM_NATIVE_ROUTE_POLICY = "telegram-streaming-native-ip-ranges-proxy-tcp-remote-dns-and-uid-udp443-block"
    private const val SINGLE_RUN_COMBO_PLAN = "listeners+telegram-app-recorder+telegram-app-web-global-matrix+" +
            "telegram-control-download+fresh-network-recheck+server-repeat+domain-dns+connect+tls-http+" +
            "dns-repeat+payload-soak+burst+cdn-race+telegram-late-recorder+" +
            "telegram-speed-evidence-merge+sustained-download-rebalance"
    /**
     * This map lives on the object, so entries survive across runs until clearRuntimeCaches is
     * called. A concurrent map is used because the object is shared.
     */
    private val remoteDnsCache = ConcurrentHashMap<String, DnsCacheEntry>()
    private val TELEGRAM_SPEED_ATTEMPTS = 2
    /**
     * 4 MiB, which is 4,194,304 bytes.
     */
    private val TELEGRAM_SPEED_BYTES_LIMIT = 4 * 1024 * 1024
    private val TELEGRAM_SPEED_READ_TIMEOUT_MS = 20_000

    /**
     * Hosts in this list are unique, because the quick and deep sets select entries by host name.
     * The first field is the group name matched by the soak and burst sets.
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
        Target("site", "rutracker.org", path = "/forum/index.php", maxBytes = 65536, recordTelegramDcMapping = true),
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
     * The deep set is built as a union with the quick set, so every quick host is also probed at
     * the deep level. That gives 12 + 17 = 29 hosts.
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
     * This overload can only reach QUICK or DEEP. A FULL run needs the ProbeLevel overload.
     */
    suspend fun run(deep: Boolean = false): String = run(if (deep) ProbeLevel.DEEP else ProbeLevel.QUICK)

    /**
     * The work runs on the IO dispatcher so a caller on the main thread is not blocked while the
     * probes wait on the network.
     */
    suspend fun run(level: ProbeLevel): String = withContext(Dispatchers.IO) {
        runLevel(level)
    }

    /**
     * Checking fullTargetPool before heavyMatrices matters because FULL sets both flags. Swapping
     * the branches would quietly shrink FULL to the deep host set. Filtering keeps the order of
     * targets, and each host appears there once, so no target is picked twice.
     */
    internal fun selectedTargets(level: ProbeLevel): List<Target> = when {
        level.fullTargetPool -> targets
        level.heavyMatrices -> targets.filter { it.host in deepTargetHosts }
        else -> targets.filter { it.host in quickTargetHosts }
    }

    /**
     * This forgets every cached remote DNS answer, so the next run resolves again.
     */
    fun clearRuntimeCaches() {
        remoteDnsCache.clear()
    }

    /**
     * The blank line keeps each section visually apart from the previous one in the plain-text
     * report.
     */
    internal fun StringBuilder.section(title: String) {
        appendLine()
        appendLine("---- $title ----")
    }

    /**
     * The byte count is parsed out of the free-text detail. If no "bytes" value is present it is
     * recorded as 0, not skipped.
     */
    private fun observeTimed(category: String, label: String, result: TimedProbe, source: String) {
        FobosQualityEngine.observe(
            category = category,
            label = label,
            ok = result.ok,
            rttMs = result.elapsedMs,
            source = source,
            bytes = extractDetailLong(result.detail, "bytes") ?: 0,
        )
    }

    private fun observeSeries(category: String, label: String, results: List<TimedProbe>, source: String) {
        results.forEach { observeTimed(category, label, it, source) }
    }

    /**
     * A DNS probe that reports ok but returns no answers is recorded as a failure, so an empty
     * resolution never counts as success.
     */
    private fun observeDns(category: String, label: String, probe: DnsProbe, source: String) {
        FobosQualityEngine.observe(
            category = category,
            label = label,
            ok = probe.ok && probe.answers.isNotEmpty(),
            rttMs = probe.elapsedMs,
            source = source,
        )
    }

    /**
     * Any Throwable is caught, so a missing service or permission produces a one-line failure
     * string instead of aborting the report. A null message becomes empty.
     */
    internal fun deviceResources(): String = try {
        val memory = ActivityManager.MemoryInfo().also { SagerNet.activity.getMemoryInfo(it) }
        val runtime = Runtime.getRuntime()
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        val nativeKb = Debug.getNativeHeapAllocatedSize() / 1024
        // The trailing trim drops the final newline left by the last appendLine.
        buildString {
            appendLine("app=com.fobos.link version=0.3.218(1) androidCode=729 debug=false")
            appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER} ${Build.MODEL}")
            // Sizes are divided by 1024 twice as whole numbers, so the value is truncated. For
            // example, 1,992,294,400 bytes available is shown as 1900MB.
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

}
