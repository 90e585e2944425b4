/*
 * Loads a signed list of server locations, keeps the last verified copy in memory and on disk, and
 * picks which location to use. Reads go through list(), which serves the in-memory list or
 * re-verifies the disk file through parseVerified, so a disk copy that is expired or wrongly
 * signed gives an empty list. refresh() fetches over HTTP and replaces the memory and disk copies
 * only when the new body verifies; otherwise it falls back to list(). The chosen id and the auto
 * flag live in DataStore. effective() returns either that stored choice or a latency-ranked best
 * location, which is reused for one minute.
 */
package io.nekohasekai.sagernet.bg.core

import android.util.Base64
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Signed location list (`FBSSRV1`). The envelope carries `exp` (epoch seconds), the `servers`
 * JSON array as a string and an ed25519 `sig` over `"FBSSRV1\n" + exp + "\n" + serversJson`.
 * The last verified list is cached on disk.
 */
object FobosServers {
    /**
     * Leading line of the signed message; changing it makes every existing signature fail.
     */
    private const val MSG_TAG = "FBSSRV1"
    private const val SERVERS_URL = "https://locations.example/servers.json"
    private const val CACHE_FILE = "fobos-servers.json"
    private const val TIMEOUT_MS = 6_000

    data class Location(
        val id: String,
        val name: String,
        val host: String,
        val port: Int,
        val sni: String,
        val group: String,
    )

    /**
     * Set only from a non-empty verified parse; once set, list() returns it without re-reading the
     * disk or rechecking exp.
     */
    @Volatile private var cached: List<Location>? = null
    /**
     * Holds the last latency winner, together with its wall-clock time in bestAt, so bestLocation
     * can reuse it for 60 seconds.
     */
    @Volatile private var bestCache: Location? = null
    @Volatile private var bestAt: Long = 0L

    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    private fun cacheFile(): File = File(app.filesDir, CACHE_FILE)

    fun list(): List<Location> {
        cached?.let { return it }
        val f = cacheFile()
        if (f.exists()) {
            // An unreadable file becomes a blank string, which parseVerified rejects, so list()
            // returns empty.
            val parsed = parseVerified(runCatching { f.readText() }.getOrDefault(""))
            if (parsed.isNotEmpty()) { cached = parsed; return parsed }
        }
        return emptyList()
    }

    fun selected(): Location? {
        val l = list()
        if (l.isEmpty()) return null
        val want = DataStore.fobosLocationId ?: ""
        // An unset or unknown id falls back to the first location, so a non-empty list always
        // yields a location.
        return l.firstOrNull { it.id == want } ?: l.first()
    }

    fun setSelected(id: String) { DataStore.fobosLocationId = id }

    // Auto mode: effective() uses the lowest-latency location instead of the selected one.
    fun autoMode(): Boolean = DataStore.fobosLocationAuto

    fun setAutoMode(v: Boolean) { DataStore.fobosLocationAuto = v }

    /**
     * Measures only the TCP connect time, not TLS, and returns -1 on timeout or error; for
     * example, 42,500,000 ns elapsed gives 42.
     */
    fun measureLatencyMs(loc: Location, timeoutMs: Int = 2500): Int = try {
        Socket().use { s ->
            val start = System.nanoTime()
            s.connect(InetSocketAddress(loc.host, loc.port), timeoutMs)
            ((System.nanoTime() - start) / 1_000_000L).toInt()
        }
    } catch (_: Exception) {
        -1
    }

    fun bestLocation(force: Boolean = false): Location? {
        val l = list()
        if (l.isEmpty()) return null
        if (l.size == 1) return l[0]
        val cachedBest = bestCache
        if (!force && cachedBest != null && System.currentTimeMillis() - bestAt < 60_000) return cachedBest
        // Probes run one after another, each for up to 2.5 s, and failed probes are dropped. For
        // example, A=80, B=-1 and C=35 gives C; if every probe fails, the first entry is used.
        val best = l.map { it to measureLatencyMs(it) }
            .filter { it.second >= 0 }
            .minByOrNull { it.second }
            ?.first ?: l[0]
        bestCache = best
        bestAt = System.currentTimeMillis()
        return best
    }

    fun effective(): Location? = if (autoMode()) bestLocation() else selected()

    /** Pick next location in list order, persist it, return it. Null if one/none. */
    fun rotateToNext(): Location? {
        val l = list()
        if (l.size < 2) return null
        val cur = DataStore.fobosLocationId ?: ""
        // An unknown current id counts as index 0. With ids [a,b,c], current c (index 2) moves to
        // (2+1)%3=0, which is a; an unknown id moves to b.
        val idx = l.indexOfFirst { it.id == cur }.let { if (it < 0) 0 else it }
        val next = l[(idx + 1) % l.size]
        DataStore.fobosLocationId = next.id
        return next
    }

    /** Fetch the list from the network, verify and cache it; fall back to the cached list. */
    fun refresh(): List<Location> {
        return try {
            val conn = (URL(SERVERS_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                requestMethod = "GET"
            }
            try {
                // The early return still runs the finally block, so the connection is
                // disconnected.
                if (conn.responseCode != 200) return list()
                val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val parsed = parseVerified(body)
                if (parsed.isNotEmpty()) {
                    // The raw body is stored so it can be verified again on later loads; a failed
                    // write is ignored, but the memory copy is still updated.
                    runCatching { cacheFile().writeText(body) }
                    cached = parsed
                }
                parsed.ifEmpty { list() }
            } finally {
                conn.disconnect()
            }
        } catch (e: Throwable) {
            Logs.w("FOBOS servers refresh failed: ${e.message}")
            list()
        }
    }

    private fun unb64(s: String): ByteArray =
        Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** Unwrap `{exp, servers, sig}`, verify the ed25519 sig over the `FBSSRV1\n<exp>\n<servers>`
     * envelope, require exp in the future, and parse the servers JSON array. Returns emptyList on
     * any failure (bad sig / expired / malformed). */
    private fun parseVerified(raw: String): List<Location> {
        if (raw.isBlank()) return emptyList()
        return try {
            val env = JSONObject(raw)
            // exp is in seconds, and an exp equal to the current second is already rejected.
            if (env.getLong("exp") <= nowSec()) return emptyList()      // expired → reject
            val serversJson = env.getString("servers")
            val sig = unb64(env.getString("sig"))
            // serversJson is signed exactly as the stored string, so any reformatting of that
            // string breaks verification.
            val signed = buildString {
                append(MSG_TAG); append('\n'); append(env.getLong("exp")); append('\n'); append(serversJson)
            }.toByteArray(Charsets.UTF_8)
            if (!FobosRemoteConfig.verifyEd25519(signed, sig)) {
                Logs.w("FOBOS servers: bad signature")
                return emptyList()
            }
            val arr = JSONArray(serversJson)
            val out = ArrayList<Location>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val host = o.optString("host")
                // Entries without a host are skipped and do not invalidate the rest of the list.
                if (host.isBlank()) continue
                // A missing, zero or negative port becomes 443.
                val port = o.optInt("port", 443).let { if (it > 0) it else 443 }
                // Defaults chain from host: {"host":"h"} gives id h, name h, sni h, port 443, and
                // group h, since group defaults to id.
                val id = o.optString("id", host).ifBlank { host }
                out += Location(
                    id = id,
                    name = o.optString("name", host).ifBlank { host },
                    host = host,
                    port = port,
                    sni = o.optString("sni", host).ifBlank { host },
                    group = o.optString("group", id).ifBlank { id },
                )
            }
            out
        } catch (e: Throwable) {
            // Malformed JSON, a missing field or bad base64 all end here with an empty list, the
            // same result as a bad signature.
            Logs.w("FOBOS servers parse failed: ${e.message}")
            emptyList()
        }
    }

}
