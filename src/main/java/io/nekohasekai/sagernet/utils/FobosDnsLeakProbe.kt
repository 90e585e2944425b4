/*
 * Runs a DNS leak check against the bash.ws service and returns a plain-text report, never
 * throwing. It scrapes a leak id from the home page, resets that id's test with a POST, then sends
 * twelve GETs to unique subdomains under the id. After a pause it fetches the result page,
 * flattens it to lowercase text, and extracts a server count, up to 32 distinct IPv4 addresses and
 * a verdict. get and post share timeouts and headers, and both read through useText, which
 * disconnects in every case.
 */
package io.nekohasekai.sagernet.utils

import android.os.SystemClock
import io.nekohasekai.sagernet.SagerNet
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.random.Random

object FobosDnsLeakProbe {

    private const val BASE_URL = "https://bash.ws/dnsleak"
    private const val REQUEST_COUNT = 12
    private const val CONNECT_TIMEOUT_MS = 4000
    private const val READ_TIMEOUT_MS = 7000

    /**
     * Matches only when the id attribute comes before value in the same tag. With no match, leakId
     * is empty and run stops with leak-id-not-found.
     */
    private val leakIdRegex = Regex("id=[\"']leak-id[\"'][^>]*value=[\"']([^\"']+)[\"']")
    private val dnsCountRegex = Regex("You use\\s+(\\d+)\\s+DNS servers?", RegexOption.IGNORE_CASE)
    private val ipv4Regex = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")

    fun run(): String {
        val start = SystemClock.elapsedRealtime()
        // Any Throwable, including a failed result fetch, becomes a status=failed line, so callers
        // always get a string.
        return try {
            val home = get(BASE_URL)
            val leakId = leakIdRegex.find(home)?.groupValues?.getOrNull(1).orEmpty()
            if (leakId.isBlank()) {
                return "status=failed reason=leak-id-not-found vpnStarted=${SagerNet.started}"
            }

            post("$BASE_URL/test/$leakId", "ajax=1&delete=1")
            // The upper bound is exclusive, so token is 10..69. For token 40 the hosts run from
            // ex.40 to ex.51.
            val token = Random.Default.nextInt(10, 70)
            // Each unique subdomain forces a DNS lookup that the test server records.
            repeat(REQUEST_COUNT) { index ->
                val url = "https://ex.${token + index}.$leakId.bash.ws/css/z.css"
                // Failures are ignored, because only the DNS lookup for each host is needed, not
                // the response.
                runCatching { get(url, readTimeoutMs = 2000) }
            }
            // This call blocks the calling thread for 4 s on top of the network timeouts, so run
            // belongs off the main thread.
            Thread.sleep(4_000)

            val result = get("$BASE_URL/test/$leakId")
            val text = htmlToText(result)
            val count = dnsCountRegex.find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
            // The text is already lowercase, so these markers match whatever the page's casing. If
            // either marker is missing, the chain yields an empty string and the fallback takes
            // everything after "dns servers".
            val serverSection = text.substringAfter("dns servers:", "")
                .substringBefore("dns may be leaking", "")
                .ifBlank { text.substringAfter("dns servers", "") }
            val servers = ipv4Regex.findAll(serverSection).map { it.value }.distinct().take(32).toList()
            // The leak phrase is checked first, so it wins if both phrases appear.
            val verdict = when {
                text.contains("DNS may be leaking", ignoreCase = true) -> "possible-leak"
                text.contains("No DNS leak", ignoreCase = true) -> "clean"
                else -> "unknown"
            }
            buildString {
                append("source=bash.ws dnsleak").append('\n')
                append("vpnStarted=${SagerNet.started} requests=$REQUEST_COUNT elapsed=${SystemClock.elapsedRealtime() - start}ms").append('\n')
                append("verdict=$verdict dnsServerCount=${count ?: -1}").append('\n')
                append("dnsServers=${servers.joinToString(",").ifBlank { "none" }}").append('\n')
                append("summary=${text.take(1_200)}")
            }
        } catch (t: Throwable) {
            "status=failed vpnStarted=${SagerNet.started} elapsed=${SystemClock.elapsedRealtime() - start}ms error=${t.javaClass.simpleName}:${t.message.orEmpty()}"
        }
    }

    private fun get(url: String, readTimeoutMs: Int = READ_TIMEOUT_MS): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = readTimeoutMs
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "FOBOS-Link-Mobile-Diagnostics")
        connection.setRequestProperty("Accept", "text/html,*/*;q=0.8")
        return connection.useText()
    }

    private fun post(url: String, body: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.doOutput = true
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "FOBOS-Link-Mobile-Diagnostics")
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // use closes the writer, which flushes the body before useText reads responseCode.
        connection.outputStream.writer(Charsets.UTF_8).use { it.write(body) }
        return connection.useText()
    }

    private fun HttpURLConnection.useText(): String {
        try {
            // A 4xx or 5xx response reads errorStream, which may be null and then yields an empty
            // string. An exception from responseCode still reaches disconnect in the finally
            // block.
            val stream = if (responseCode in 200..399) inputStream else errorStream
            return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        } finally {
            disconnect()
        }
    }

    /**
     * Script and style blocks are removed whole before generic tag stripping, so their contents
     * stay out of the text. Lowercasing comes last, which is what run's lowercase section markers
     * rely on.
     */
    private fun htmlToText(html: String): String {
        return html
            .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace(Regex("\\s+"), " ")
            .trim()
            .lowercase(Locale.ROOT)
    }
}
