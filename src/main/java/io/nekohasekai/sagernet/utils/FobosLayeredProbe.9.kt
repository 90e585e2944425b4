package io.nekohasekai.sagernet.utils

import android.net.Network
import android.os.SystemClock
import io.nekohasekai.sagernet.database.DataStore
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets

object FobosLayeredProbe {

    private val remoteDnsCache = ConcurrentHashMap<String, DnsCacheEntry>()

    private fun addPayloadVariantFindings(
        target: Target,
        resultsByVariant: Map<String, List<TimedProbe>>,
        findings: MutableList<String>,
    ) {
        val domain = resultsByVariant["socks-domain"].orEmpty()
        val domainOk = domain.filter { it.ok }
        // The timing checks below need at least one successful domain probe; maxOf and minOf throw
        // on an empty list.
        if (domainOk.isEmpty()) {
            val stabilized = resultsByVariant["socks-stabilized"].orEmpty().filter { it.ok }
            if (target.fallbackSensitive && stabilized.isNotEmpty()) {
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
        val slowCount = domainOk.count { it.elapsedMs > 2500 }
        if (slowCount > 0) {
            findings += "Intermittent payload stall on ${target.host}: socks-domain slow=$slowCount/${domainOk.size}" +
                " min=${minMs}ms max=${maxMs}ms avg=${averageMs.toLong()}ms."
        }
        // Flags a spread above 3x only when the worst probe also exceeds 2.5 s, e.g. min=800ms
        // max=3000ms is flagged, while min=100ms max=900ms is not.
        if (maxMs > 3 * minMs && maxMs > 2500) {
            findings += "High payload jitter on ${target.host}: min=${minMs}ms max=${maxMs}ms; " +
                "repeated refreshes can appear to fix it."
        }

        val fallbackOk = (
            resultsByVariant["socks-stabilized"].orEmpty() +
                resultsByVariant["socks-fallback-ip"].orEmpty()
            ).filter { it.ok }
        val fallbackAverage = fallbackOk.map { it.elapsedMs }.averageOrNull()
        // Example: a domain average of 4000ms with a fallback average of 2500ms is flagged, since
        // 2500 < 4000 * 0.65 = 2600.
        if (fallbackAverage != null && averageMs > 2500 && fallbackAverage < averageMs * 0.65) {
            findings += "Pre-resolved fallback IP is faster than domain route for ${target.host}: " +
                "domainAvg=${averageMs.toLong()}ms ipAvg=${fallbackAverage.toLong()}ms; " +
                "suspect DNS/CDN endpoint selection."
        }
    }

    private fun probeDirectTcp(network: Network, host: String, port: Int): TimedProbe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            // Resolving through this Network binds the lookup to that interface rather than the
            // default route. An empty result returns from the whole function, not just the
            // runCatching block.
            val address = network.getAllByName(host).preferIPv4()
                ?: return TimedProbe(false, SystemClock.elapsedRealtime() - started, "resolve=empty")
            // Resolve time is taken before connecting, so the detail string can split the total
            // into resolve and connect parts.
            val resolveMs = SystemClock.elapsedRealtime() - started
            network.socketFactory.createSocket().use {
                it.connect(InetSocketAddress(address, port), 3500)
            }
            val elapsed = SystemClock.elapsedRealtime() - started
            TimedProbe(true, elapsed, "resolve=${resolveMs}ms connect=${elapsed - resolveMs}ms ip=${address.hostAddress}")
        }.getOrElse { t ->
            val elapsed = SystemClock.elapsedRealtime() - started
            TimedProbe(false, elapsed, "elapsed=${elapsed}ms error=${t.javaClass.simpleName}: ${t.message.orEmpty()}")
        }
    }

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
        // The key holds the resolver endpoint and query type, so switching the remote DNS server
        // or the record type never reuses another's answers.
        val cacheKey = remoteDnsCacheKey(endpoint.first, endpoint.second, host, queryType)
        // Answers cached within the last five minutes are served without a new query.
        cachedRemoteDnsAnswers(cacheKey, 300_000L)?.let { cached ->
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
        if (answers.isNotEmpty()) {
            // Answers that isPoisoned flags are dropped before caching, so a reply made only of
            // such answers never refreshes the cache and falls through to the stale lookup below.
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
        // When the live query failed or gave only poisoned answers, answers up to 30 minutes old
        // still count as a success with no errors reported.
        cachedRemoteDnsAnswers(cacheKey, 30 * 60_000L)?.let { stillGood ->
            return DnsProbe(true, SystemClock.elapsedRealtime() - started, stillGood, emptyList())
        }
        // ok is true whenever no exception was thrown, even if every answer was filtered as
        // poisoned; those raw answers are still returned.
        return DnsProbe(
            errors.isEmpty(),
            SystemClock.elapsedRealtime() - started,
            answers.distinct(),
            errors.distinct(),
        )
    }

    private fun remoteDnsCacheKey(host: String, port: Int, domain: String, queryType: Int): String {
        // Trimming, dropping a trailing dot and lowercasing make "Example.com." and "example.com"
        // share one entry.
        return "$host:$port:$queryType:${domain.trim().trimEnd('.').lowercase()}"
    }

    private fun cachedRemoteDnsAnswers(cacheKey: String, maxAgeMs: Long): List<String>? {
        val entry = remoteDnsCache[cacheKey] ?: return null
        val age = SystemClock.elapsedRealtime() - entry.storedAt
        if (age <= maxAgeMs && entry.answers.isNotEmpty()) return entry.answers
        // Past 30 minutes no caller can use the entry. The two-argument remove only deletes it if
        // no newer entry was stored for this key in the meantime.
        if (age > 30 * 60_000L) remoteDnsCache.remove(cacheKey, entry)
        return null
    }

    private fun probeSocksConnect(host: String, port: Int): TimedProbe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            Socket().use { socket ->
                socket.soTimeout = 3000
                socket.connect(InetSocketAddress("127.0.0.1", DataStore.socksPort), 3500)
                // Local is the time to reach the loopback proxy; remote is the rest, spent on the
                // tunnel handshake.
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

    private fun probeHttpConnect(host: String, port: Int): TimedProbe {
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            Socket().use { socket ->
                socket.soTimeout = 3000
                socket.connect(InetSocketAddress("127.0.0.1", DataStore.httpPort), 3500)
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
                // Only the status line is read; a reply such as "HTTP/1.1 200 Connection
                // established" matches, while any other code fails.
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

    private enum class LocalTunnelMode(val label: String) {
        SOCKS("socks"),
        HTTP("http"),
    }
}
