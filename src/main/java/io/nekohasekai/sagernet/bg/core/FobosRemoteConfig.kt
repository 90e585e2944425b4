package io.nekohasekai.sagernet.bg.core

import android.provider.Settings
import android.util.Base64
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Remote sing-box config for FOBOS Link. A signed activation token (FBS1) names the
 * subscription and its HTTPS config endpoint; the app fetches that subscription's
 * wrapper, verifies its Ed25519 signature against the built-in key(s), caches it and
 * returns the config JSON.
 *
 * Plaintext wrapper:
 *
 *   sig = Ed25519(  "FBSCFG1\n" + sid + "\n" + exp + "\n" + config  )
 *   wrapper = {
 *     "sid":        "<subscription id>",
 *     "exp":        <unix seconds — expiry / rollback bound>,
 *     "config":     "<the sing-box JSON, as a string>",
 *     "sig":        "<base64 Ed25519 sig>"
 *   }
 *
 * Encrypted wrapper (used when the token carries a 32-byte key `k`, see
 * parseAndVerifyToken):
 *
 *   payload = 12-byte IV || CIPHERTEXT || 16-byte GCM TAG     (AES-256-GCM)
 *   sig covers "FBSENC1\n" + sid + "\n" + exp + "\n" + base64(payload)
 *   body = { "sid","exp","enc":"<base64 payload>","sig":"..." }
 *
 * A wrapper whose `exp` is older than the highest one accepted before is rejected,
 * and on any failure resolveConfigJson returns null so the caller can fall back to
 * the built-in profile.
 */
object FobosRemoteConfig {

    /**
     * Each signed message kind begins differently: tokens are raw JSON, and wrappers start with
     * their tag. A signature made for one kind therefore does not verify as another.
     */
    private const val CONFIG_MSG_TAG = "FBSCFG1"
    private const val CONFIG_ENC_TAG = "FBSENC1"
    private const val TOKEN_PREFIX = "FBS1."
    private const val CACHE_FILE = "fobos-remote-config.json"
    /**
     * This limit applies separately to connecting and to each read.
     */
    private const val FETCH_TIMEOUT_MS = 8000

    data class SubStatus(val hasToken: Boolean, val valid: Boolean, val daysLeft: Long, val expiresAt: Long)

    // ── Trusted pins ──
    // Public halves only, as raw 32-byte Ed25519 keys in URL-safe unpadded base64;
    // an invalid or empty key simply never verifies.
    // CONFIG_KEY: verifies activation tokens and config wrappers.
    // CONFIG_KEY_NEXT: accepted in addition by verifyEd25519() when non-empty,
    //   so a new key can be shipped before it is put into use.
    // UPDATE_KEY: used only by verifyUpdate().
    const val CONFIG_KEY = "cnyBivKjasArpnvZsryxJzsDuFU3aMBwmnJ_K6T31KA"
    /**
     * When empty, only CONFIG_KEY is accepted.
     */
    const val CONFIG_KEY_NEXT = ""
    const val UPDATE_KEY = "dnpUZlAf9D65-ds643rHZLh0hXn2Ma41oXVtq-FLwxc"

    /** Guards the background refresh so only one runs at a time. */
    private val refreshing = AtomicBoolean(false)

    /** Per-device id sent with config fetches: the first 18 bytes of
     *  SHA-256("FOBOS-device-v1:" + ANDROID_ID), URL-safe base64, so the bare
     *  ANDROID_ID is never sent. An unreadable ANDROID_ID counts as empty. */
    private val deviceId: String by lazy {
        // A failed ANDROID_ID lookup falls back to "", which yields the same hash on every such
        // device.
        val androidId = runCatching {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull() ?: ""
        val blob = "FOBOS-device-v1:$androidId".toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(blob)
        // 18 bytes is a multiple of 3, so the id is exactly 24 base64 characters with no padding.
        Base64.encodeToString(digest.copyOf(18), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING).trim()
    }

    /**
     * Returns a verified config JSON, or null if remote is off / unusable (the
     * caller then uses the built-in profile).
     *   • cache valid → return it immediately and refresh it in a background
     *     thread for the next connect.
     *   • no valid cache → one fetch bounded by a hard deadline; on timeout or
     *     failure return null.
     */
    fun resolveConfigJson(): String? {
        val token = DataStore.fobosRemoteToken.trim()
        if (token.isEmpty()) return null
        val tok = runCatching { parseAndVerifyToken(token) }.getOrElse {
            Logs.w("FOBOS remote: token rejected: ${it.message}")
            // With no usable token there is no key, so only a plaintext cached wrapper can still
            // be returned here; an encrypted cache fails verification.
            return loadCachedValid(null)
        }

        loadCachedValid(tok.k)?.let { cached ->
            backgroundRefresh(tok)              // revalidate off the critical path
            Logs.i("FOBOS remote: fast connect from cache (background refresh started)")
            return cached
        }
        // No valid cache: one fetch, bounded so a dead network costs at most ~18s.
        return runBounded(18_000) { fetchAndCache(tok) }.also {
            if (it == null) Logs.w("FOBOS remote: no cache and fetch failed; falling back to local build")
        }
    }

    /** Credentials found in the config's hysteria2 / vless outbounds (the last non-blank one of each type). */
    data class VideoCreds(val hy2Password: String?, val vlessUuid: String?)

    data class NaiveCreds(
        val server: String,
        val port: Int,
        val username: String,
        val password: String,
        val sni: String?,
    )

    fun extractVideoCreds(configJson: String): VideoCreds? = runCatching {
        val outbounds = JSONObject(configJson).optJSONArray("outbounds") ?: return null
        var hy2: String? = null
        var vless: String? = null
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            when (ob.optString("type")) {
                "hysteria2" -> ob.optString("password").takeIf { it.isNotBlank() }?.let { hy2 = it }
                "vless" -> ob.optString("uuid").takeIf { it.isNotBlank() }?.let { vless = it }
            }
        }
        /**
         * Later outbounds override earlier ones of the same type. Null means neither type had a
         * usable credential.
         */
        if (hy2 != null || vless != null) VideoCreds(hy2, vless) else null
    }.getOrNull()

    /** Domain list for the direct split-routing rule, or null when absent/empty.
     *  Entries are filtered to plausible bare hostnames so a malformed field
     *  cannot inject a junk entry. */
    fun extractSplitDirect(configJson: String): Array<String>? = extractDomainArray(configJson, "fobos_split_direct")

    /** Direct split-routing list for cellular networks, or null when absent/empty. */
    fun extractSplitDirectCellular(configJson: String): Array<String>? = extractDomainArray(configJson, "fobos_split_direct_cellular")

    /** Domains whose QUIC is to be rejected, or null when absent/empty. */
    fun extractSplitQuicReject(configJson: String): Array<String>? = extractDomainArray(configJson, "fobos_split_quic_reject")

    /** Domain suffixes forced through the proxy, or null. */
    fun extractForceProxy(configJson: String): Array<String>? = extractDomainArray(configJson, "fobos_force_proxy")

    /** Domain suffixes forced direct, or null. */
    fun extractForceDirect(configJson: String): Array<String>? = extractDomainArray(configJson, "fobos_force_direct")

    /** RU direct domain list, or null. */
    fun extractRuDirect(configJson: String): Array<String>? = extractDomainArray(configJson, "fobos_ru_direct")

    /** RU app package names, or null. */
    fun extractRuApps(configJson: String): Array<String>? = extractDomainArray(configJson, "fobos_ru_apps")

    /** fobos_tg_domains — Telegram domain suffixes, or null. */
    fun extractTgDomains(configJson: String): Array<String>? = extractDomainArray(configJson, "fobos_tg_domains")

    /** fobos_tg_ips — Telegram IP entries, or null. */
    fun extractTgIps(configJson: String): Array<String>? = extractDomainArray(configJson, "fobos_tg_ips")

    /** fobos_mtu — per-subscription tun MTU, or null unless it lies in 1000..1500. */
    fun extractMtu(configJson: String): Int? = runCatching {
        // A missing or non-numeric field reads as 0 and so returns null.
        JSONObject(configJson).optInt("fobos_mtu", 0).takeIf { it in 1000..1500 }
    }.getOrNull()

    /** Server / SNI and related single-value fields; null when the field is
     *  absent, empty or contains whitespace, quotes or backslashes. */
    fun extractServer(configJson: String): String? = extractStr(configJson, "fobos_server")
    fun extractSni(configJson: String): String? = extractStr(configJson, "fobos_sni")

    fun extractRealityPubkey(configJson: String): String? = extractStr(configJson, "fobos_reality_pubkey")
    fun extractRealityShortid(configJson: String): String? = extractStr(configJson, "fobos_reality_shortid")

    fun extractUrltestInterval(configJson: String): String? = extractStr(configJson, "fobos_urltest_interval")
    /**
     * A non-integer value gives null.
     */
    fun extractUrltestTolerance(configJson: String): Int? = extractStr(configJson, "fobos_urltest_tolerance")?.toIntOrNull()
    /**
     * Any value other than "true" or "1" gives false, not null.
     */
    fun extractUrltestInterrupt(configJson: String): Boolean? = extractStr(configJson, "fobos_urltest_interrupt")?.let { it == "true" || it == "1" }

    private fun extractStr(configJson: String, field: String): String? = runCatching {
        val v = JSONObject(configJson).optString(field, "").trim()
        // A value containing any of these characters is dropped whole, not cleaned.
        if (v.isEmpty() || v.any { it == ' ' || it == '"' || it == '\\' || it == '\n' || it == '\r' || it == '\t' }) null else v
    }.getOrNull()

    private fun extractDomainArray(configJson: String, field: String): Array<String>? = runCatching {
        val arr = JSONObject(configJson).optJSONArray(field) ?: return null
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val d = arr.optString(i).trim()
            // Entries without a dot are dropped, as are entries containing spaces, quotes,
            // backslashes or newlines.
            if (d.isNotEmpty() && d.contains('.') && d.none { it == ' ' || it == '"' || it == '\\' || it == '\n' }) out.add(d)
        }
        if (out.isEmpty()) null else out.toTypedArray()
    }.getOrNull()

    fun extractNaiveCreds(configJson: String): NaiveCreds? = runCatching {
        val outbounds = JSONObject(configJson).optJSONArray("outbounds") ?: return null
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            if (ob.optString("type") != "naive") continue
            val server = ob.optString("server").takeIf { it.isNotBlank() } ?: continue
            // Only the first naive outbound with server, a positive port, username and password
            // all present is used; incomplete ones are skipped.
            val port = ob.optInt("server_port", 0).takeIf { it > 0 } ?: continue
            val user = ob.optString("username").takeIf { it.isNotBlank() } ?: continue
            val pass = ob.optString("password").takeIf { it.isNotBlank() } ?: continue
            // SNI is optional and is null when tls or server_name is missing or blank.
            val sni = ob.optJSONObject("tls")?.optString("server_name")?.takeIf { it.isNotBlank() }
            return NaiveCreds(server, port, user, pass, sni)
        }
        null
    }.getOrNull()

    /**
     * Wipe the saved token + cached config (account reset). The `exp` high-water
     * mark stays, so a config older than one already accepted is still rejected.
     */
    fun forget() {
        // Each step is wrapped on its own, so a failure clearing the token still lets the cache be
        // deleted.
        runCatching { DataStore.fobosRemoteToken = "" }.onFailure { Logs.w("FOBOS remote: failed clearing token: ${it.message}") }
        runCatching { cacheFile().delete() }.onFailure { Logs.w("FOBOS remote: failed deleting cache: ${it.message}") }
        Logs.i("FOBOS remote: forgot token + cached config (account reset)")
    }

    /** Refresh the cache on a daemon thread; only one refresh runs at a time. */
    private fun backgroundRefresh(tok: TokenInfo) {
        // Only one refresh runs at a time; a refresh requested while another is in flight is
        // dropped, not queued.
        if (!refreshing.compareAndSet(false, true)) return   // one already in flight
        Thread {
            try { fetchAndCache(tok) } catch (t: Throwable) {
                Logs.w("FOBOS remote: background refresh failed: ${t.message}")
            } finally {
                // The flag is reset in finally, so a thrown failure does not block all later
                // refreshes.
                refreshing.set(false)
            }
        }.apply { isDaemon = true }.start()
    }

    /** Fetch → verify → cache (atomic) for the given token. Any failure returns null. */
    private fun fetchAndCache(tok: TokenInfo): String? {
        // A token with a key asks the server for the encrypted wrapper.
        val url = tok.ep.trimEnd('/') + "/" + tok.sid + ".json" + (if (tok.k != null) "?enc=1" else "")
        val raw = runCatching { fetch(url) }.getOrElse {
            Logs.w("FOBOS remote: fetch failed: ${it.message}"); return null
        }
        val verified = runCatching { verifyWrapper(raw, tok.k) }.getOrElse {
            Logs.w("FOBOS remote: server config rejected: ${it.message}"); return null
        }
        // The cache holds the raw signed wrapper, not the extracted config, so every load
        // re-verifies it and an encrypted config stays encrypted on disk. A failed write is
        // ignored and the verified config is still returned.
        runCatching { writeCacheAtomic(raw) }
        Logs.i("FOBOS remote: cache refreshed sid=${tok.sid} (${verified.length} bytes)")
        return verified
    }

    /** Run [block] on a worker thread but WAIT at most [timeoutMs].
     *  Returns the block's result if it finishes in time, else null. The worker
     *  is a daemon thread so a block stuck in a blocking read never holds the
     *  process. */
    private fun runBounded(timeoutMs: Int, block: () -> String?): String? {
        var result: String? = null
        val t = Thread {
            result = runCatching(block).getOrNull()
        }.apply { isDaemon = true }
        t.start()
        // After the timeout the worker keeps running and may still write the cache later, but this
        // call has already returned null.
        t.join(timeoutMs.toLong())
        return result
    }

    /** Returns true iff a remote-config subscription token is currently saved. */
    fun isEnabled(): Boolean {
        return DataStore.fobosRemoteToken.trim().isNotEmpty()
    }

    /**
     * Read-only subscription status from the saved token — verifies the token's
     * signature + parses it WITHOUT side effects (no DataStore write, no cache
     * wipe). Days left come from `exp`, rounded up.
     */
    fun subscriptionStatus(): SubStatus {
        val token = DataStore.fobosRemoteToken.trim()
        if (token.isEmpty()) return SubStatus(false, false, 0, 0)
        return try {
            require(token.startsWith(TOKEN_PREFIX)) { "not a token" }
            val parts = token.removePrefix(TOKEN_PREFIX).split(".")
            require(parts.size == 2) { "malformed" }
            val tokenBytes = unb64(parts[0])
            require(verifySig(tokenBytes, unb64(parts[1]))) { "bad signature" }
            // Expiry is not enforced here, so an expired but correctly signed token reports
            // valid=false with its real expiresAt.
            val exp = JSONObject(String(tokenBytes, Charsets.UTF_8)).getLong("exp")
            val secsLeft = exp - nowSec()
            // Days are rounded up. For example, secsLeft = 90000 gives (90000 + 86399) / 86400 =
            // 2, and exactly 86400 gives 1.
            SubStatus(true, secsLeft > 0, if (secsLeft > 0) (secsLeft + 86399) / 86400 else 0L, exp)
        } catch (_: Exception) {
            // A saved token that fails any check reports hasToken=true with every other field
            // zero.
            SubStatus(true, false, 0, 0) // has a token, but it's not a valid/active one
        }
    }

    /**
     * Strip a link wrapper and return the bare token (trimmed).
     * "fobos://token/<tok>" and "foboslink://token/<tok>" → <tok>; anything else
     * passes through.
     */
    fun extractToken(s: String): String {
        val text = s.trim()
        val low = text.lowercase()
        return when {
            // The prefix is matched case-insensitively, but the token is cut from the original
            // text, because its base64 parts are case-sensitive.
            low.startsWith("fobos://token/") -> text.substring("fobos://token/".length)
            low.startsWith("foboslink://token/") -> text.substring("foboslink://token/".length)
            else -> text
        }.trim()
    }

    /** True if [s] is a bare FOBOS token or a token link. */
    fun looksLikeToken(s: String): Boolean {
        val text = s.trim(); val low = text.lowercase()
        // The bare "FBS1." prefix is matched case-sensitively, while the link schemes are not.
        return text.startsWith(TOKEN_PREFIX) || low.startsWith("fobos://token/") || low.startsWith("foboslink://token/")
    }

    /**
     * Validate + SAVE a subscription token (also wipes the config cache so the
     * new token's config is fetched). Returns null on success, or a short
     * user-facing error string on failure.
     */
    fun importToken(s: String): String? {
        val tok = extractToken(s)
        val info = runCatching { parseAndVerifyToken(tok) }.getOrElse { return "Токен недействителен: ${it.message}" }
        // The token is saved before the cache is deleted, so the next resolve fetches for this
        // token instead of serving the previous token's cached wrapper.
        DataStore.fobosRemoteToken = tok
        runCatching { cacheFile().delete() }
        // Unlike subscriptionStatus, this rounds down, so 90000 seconds left logs daysLeft=1.
        val days = ((info.exp - nowSec()) / 86400).coerceAtLeast(0)
        Logs.i("FOBOS remote: token imported sid=${info.sid} daysLeft=$days")
        return null
    }

    // ──────────── internals ────────────

    private data class TokenInfo(val sid: String, val ep: String, val exp: Long, val k: ByteArray?)

    /**
     * Tokens name a config endpoint ("ep"). Only HTTPS URLs without user info on
     * the vendor domain or its subdomains are accepted.
     */
    private fun isTrustedEndpoint(ep: String): Boolean {
        return runCatching {
            val uri = URI(ep)
            // A URI with no host is rejected. Locale.ROOT keeps the lowercase mapping independent
            // of the device locale.
            val host = uri.host?.lowercase(Locale.ROOT) ?: return false
            "https".equals(uri.scheme, ignoreCase = true) &&
                uri.userInfo == null &&
                (host == "vendor.example" || host.endsWith(".vendor.example"))
        }.getOrDefault(false)
    }

    /** Verify the flat token's signature + expiry; extract sid + endpoint + exp + optional key. */
    private fun parseAndVerifyToken(token: String): TokenInfo {
        require(token.startsWith(TOKEN_PREFIX)) { "not a FBS1 token" }
        val parts = token.removePrefix(TOKEN_PREFIX).split(".")
        require(parts.size == 2) { "malformed token" }
        val tokenBytes = unb64(parts[0])
        require(verifySig(tokenBytes, unb64(parts[1]))) { "bad token signature" }
        val obj = JSONObject(String(tokenBytes, Charsets.UTF_8))
        val exp = obj.getLong("exp")
        // Both token and config expiry are judged against the device clock.
        require(exp > nowSec()) { "token expired" }
        val sid = obj.getString("sid")
        // The default endpoint still has to pass isTrustedEndpoint below.
        val ep = obj.optString("ep", "https://proxy.vendor.example/sub")
        require(sid.isNotBlank()) { "token has no sid" }
        require(isTrustedEndpoint(ep)) { "untrusted config endpoint" }
        // Optional client key for encrypted subscriptions; absent or undecodable ⇒ none.
        val k = obj.optString("k", "").trim().takeIf { it.isNotEmpty() }
            ?.let { runCatching { unb64(it) }.getOrNull() }
        return TokenInfo(sid, ep, exp, k)
    }

    /** Verify a wrapper and return the config JSON.
     *  Handles both the plaintext envelope ("config") and the AES-GCM envelope
     *  ("enc"); the token's `k` key is required only for the latter. */
    private fun verifyWrapper(raw: String, encKey: ByteArray?): String {
        val root = JSONObject(raw)
        val sid = root.getString("sid")
        val exp = root.getLong("exp")
        require(exp > nowSec()) { "config expired" }
        // Rollback guard: never accept an `exp` older than one already accepted.
        require(exp >= lastMaxExp()) { "config rolled back (exp < last seen)" }
        val sig = unb64(root.getString("sig"))
        // A wrapper that carries both "enc" and "config" is handled by the encrypted path only.
        if (root.has("enc") && !root.isNull("enc")) {
            val encB64 = root.getString("enc")
            // The signature covers the base64 text of "enc", not the decrypted JSON, and it is
            // checked before any decryption is attempted.
            val msg = "$CONFIG_ENC_TAG\n$sid\n$exp\n$encB64".toByteArray(Charsets.UTF_8)
            require(verifySig(msg, sig)) { "bad config signature" }
            // The key is checked only after the signature, so a signed encrypted wrapper read
            // without a key fails with this message rather than a signature error.
            val key = requireNotNull(encKey) { "encrypted config but token has no key" }
            val json = aesGcmDecrypt(key, unb64(encB64))
            require(json.isNotBlank()) { "empty config" }
            // The high-water mark is raised only after the signature has verified, so a forged
            // wrapper with a far-future exp cannot lock out later genuine configs.
            bumpMaxExp(exp)
            return json
        }
        val config = root.getString("config")
        val msg = "$CONFIG_MSG_TAG\n$sid\n$exp\n$config".toByteArray(Charsets.UTF_8)
        require(verifySig(msg, sig)) { "bad config signature" }
        require(config.isNotBlank()) { "empty config" }
        bumpMaxExp(exp)
        return config
    }

    // ── high-water mark for config `exp` (per install, survives tokens) ──
    private fun maxExpFile() = File(app.filesDir, "fobos-remote-maxexp")
    /**
     * A missing or unreadable file counts as 0, so any unexpired exp is accepted.
     */
    private fun lastMaxExp(): Long = runCatching { maxExpFile().readText().trim().toLong() }.getOrDefault(0L)
    private fun bumpMaxExp(exp: Long) {
        // The mark only ever increases.
        if (exp > lastMaxExp()) runCatching { maxExpFile().writeText(exp.toString()) }
    }

    /**
     * AES-256-GCM decrypt a packed blob = IV(12) || CIPHERTEXT || TAG(16). JCA's
     * AES/GCM/NoPadding verifies the 16-byte tag on doFinal, so any tamper (or
     * wrong key) → throws.
     */
    private fun aesGcmDecrypt(key: ByteArray, blob: ByteArray): String {
        require(key.size == 32) { "bad AES key length ${key.size} (expected 32)" }
        // At least 12 IV bytes, 16 tag bytes and one ciphertext byte are required.
        require(blob.size > 12 + 16) { "ciphertext too short" }
        val iv = blob.copyOfRange(0, 12)
        // JCA expects the GCM tag appended to the ciphertext, so ct keeps its last 16 bytes.
        val ct = blob.copyOfRange(12, blob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val dec = cipher.doFinal(ct) // throws AEADBadTagException on tamper/wrong key
        return String(dec, Charsets.UTF_8)
    }

    /** Returns a cached config only if its envelope signature + expiry still verify. */
    private fun loadCachedValid(encKey: ByteArray?): String? {
        val f = cacheFile()
        if (!f.exists()) return null
        return runCatching { verifyWrapper(f.readText(), encKey) }.onFailure {
            Logs.w("FOBOS remote: cached config invalid/expired: ${it.message}")
        }.getOrNull()
    }

    /** True iff `sig` is a valid Ed25519 signature over `msg` under the config key,
     *  or under CONFIG_KEY_NEXT when that is set. */
    fun verifyEd25519(msg: ByteArray, sig: ByteArray): Boolean =
        verifyWithKey(CONFIG_KEY, msg, sig) ||
            (CONFIG_KEY_NEXT.isNotEmpty() && verifyWithKey(CONFIG_KEY_NEXT, msg, sig))

    /** True iff `sig` is a valid Ed25519 signature over `msg` under [UPDATE_KEY]. */
    fun verifyUpdate(msg: ByteArray, sig: ByteArray): Boolean =
        verifyWithKey(UPDATE_KEY, msg, sig)

    /** Verify a token / config signature under the config key(s). */
    private fun verifySig(msg: ByteArray, sig: ByteArray): Boolean = verifyEd25519(msg, sig)

    private fun verifyWithKey(keyB64: String, msg: ByteArray, sig: ByteArray): Boolean {
        // Ed25519 signatures are always 64 bytes; any other length is rejected before the key is
        // decoded.
        if (sig.size != 64) return false
        return try {
            val raw = Base64.decode(keyB64, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // A key that decodes to anything but 32 bytes, including an empty key, never verifies.
            if (raw.size != 32) return false
            val signer = Ed25519Signer()
            signer.init(false, Ed25519PublicKeyParameters(raw, 0))
            signer.update(msg, 0, msg.size)
            signer.verifySignature(sig)
        } catch (_: Exception) {
            false
        }
    }

    private fun fetch(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = FETCH_TIMEOUT_MS
            conn.readTimeout = FETCH_TIMEOUT_MS
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "FOBOS-Link")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-Fobos-Device", deviceId)
            conn.setRequestProperty("X-Fobos-Platform", "android")
            val code = conn.responseCode
            // Any status other than 200 counts as a fetch failure.
            require(code == 200) { "HTTP $code" }
            // The whole body is read into memory.
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun cacheFile() = File(app.filesDir, CACHE_FILE)

    private fun writeCacheAtomic(raw: String) {
        val target = cacheFile()
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(raw)
        // If renaming over an existing file fails, the old cache is deleted and the rename
        // retried. Between those two steps no cache file exists.
        if (!tmp.renameTo(target)) {
            target.delete()
            tmp.renameTo(target)
        }
    }

    private fun unb64(s: String): ByteArray =
        Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private fun nowSec(): Long = System.currentTimeMillis() / 1000
}
