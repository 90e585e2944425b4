/*
 * Resolves domain names for the welletor resolver interface, using either Android's DnsResolver on
 * the underlying network or raw DNS-over-TCP sent through the local SOCKS port. lookupIP sends
 * domains that match the remoteDnsAppDomains rules only to the tunneled TCP path, and returns an
 * empty string when that path yields nothing. Other domains go to Android DNS. That path is
 * guarded by a per-key circuit breaker, a cache and a bounded getAllByName fallback. All mutable
 * state sits in companion-object maps and atomics shared by every implementation, and
 * clearRuntimeCaches resets it. exchange passes raw DNS messages straight to DnsResolver.rawQuery.
 */
package io.nekohasekai.sagernet.bg

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import android.os.SystemClock
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.database.FobosFallbackSensitiveRoutePolicy
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.ktx.Logs
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import welletor.Welletor

/**
 * Implementers supply only underlyingNetwork, because every other member has a default body. The
 * caches, counters and circuit deadlines live in the companion object, so all instances share
 * them.
 */
interface LocalResolver : welletor.LocalResolver {

    /**
     * This network is passed to every DnsResolver query and to rawQuery. For the getAllByName
     * fallback, a null value makes resolveAndroidFallbackWithTimeout throw "upstream network not
     * found", and that counts as a fallback failure.
     */
    var underlyingNetwork: Network?

    override fun lookupIP(network: String, domain: String): String {
        // Returns comma-separated addresses, or an empty string when nothing usable was found. The
        // network argument picks the record type by its last character: "4" selects A, "6" selects
        // AAAA, and anything else asks for both. Every exit path goes through the same
        // elapsed-time bookkeeping, so a slow path shows up in the warnings.
        val startedAt = SystemClock.elapsedRealtime()
        return try {
            // Protected domains never reach Android DNS in this branch. If the tunnel gives no
            // answer, the lookup returns empty instead of leaking the query to the device
            // resolver.
            val protectedRemoteDnsDomain = isProtectedRemoteDnsDomain(domain)
            if (protectedRemoteDnsDomain) {
                val remoteAnswers = remoteTcpDnsLookup(network, domain)
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                if (remoteAnswers.isNotBlank()) {
                    // Answers that take 1.5 s or longer are still returned; they only produce a
                    // warning.
                    if (elapsed >= 1_500L) {
                        Logs.w("FOBOS DNS protected remote lookup slow: type=$network domain=$domain elapsed=${elapsed}ms answers=${answerCount(remoteAnswers)}")
                    } else if (shouldLogDnsSuccess(network, domain, elapsed)) {
                        Logs.i("FOBOS DNS protected remote lookup ok: type=$network domain=$domain elapsed=${elapsed}ms answers=${answerCount(remoteAnswers)}")
                    }
                    remoteAnswers
                } else {
                    Logs.w("FOBOS DNS protected remote unavailable; failed closed before Android DNS: type=$network domain=$domain elapsed=${elapsed}")
                    ""
                }
            } else {
                // When this network:domain key's direct circuit is open, androidDnsCircuitResult
                // returns a non-null value and the live query below is skipped. That value comes
                // from the stale cache, a 400 ms fallback, or an empty string. A null result means
                // the circuit is closed.
                androidDnsCircuitResult(network, domain) ?: run {
                    val androidAnswers = runBlocking {
                        // After 900 ms the coroutine is cancelled. invokeOnCancellation then
                        // cancels the DnsResolver signal, and the TimeoutCancellationException
                        // leaves runBlocking and lands in the catch block below.
                        withTimeout(ANDROID_DNS_QUERY_TIMEOUT_MS) {
                            suspendCancellableCoroutine<String> { ctx ->
                                val signal = CancellationSignal()
                                ctx.invokeOnCancellation {
                                    signal.cancel()
                                }
                                val callback = object : DnsResolver.Callback<Collection<InetAddress>> {
                                    override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                                        if (answer.isNotEmpty()) {
                                            // A callback can arrive after the timeout has already
                                            // cancelled the continuation. The isActive check skips
                                            // it, and runCatching swallows the
                                            // IllegalStateException a second resume would raise.
                                            if (ctx.isActive) runCatching {
                                                ctx.resume(answer.mapNotNull { it?.hostAddress }.joinToString(","))
                                            }
                                        } else if (ctx.isActive) {
                                            // An empty answer with rcode 0 (the name exists but
                                            // has no record of this type) resolves to an empty
                                            // string. Any other rcode, such as 3 for NXDOMAIN,
                                            // becomes an exception "rcode 3" and is handled by the
                                            // catch path.
                                            if (rcode == 0) {
                                                runCatching {
                                                    ctx.resume("")
                                                }
                                            } else {
                                                runCatching {
                                                    ctx.resumeWithException(Exception("rcode $rcode"))
                                                }
                                            }
                                        }
                                    }

                                    override fun onError(error: DnsResolver.DnsException) {
                                        if (ctx.isActive) {
                                            runCatching {
                                                ctx.resumeWithException(error)
                                            }
                                        }
                                    }
                                }
                                // Only the final character of network is inspected. When no type
                                // is chosen, the query overload without a type is used, which asks
                                // for both address families.
                                val queryType = when {
                                    network.endsWith("4") -> DnsResolver.TYPE_A
                                    network.endsWith("6") -> DnsResolver.TYPE_AAAA
                                    else -> null
                                }
                                if (queryType != null) {
                                    DnsResolver.getInstance().query(
                                        underlyingNetwork,
                                        domain,
                                        queryType,
                                        DnsResolver.FLAG_NO_RETRY,
                                        Dispatchers.IO.asExecutor(),
                                        signal,
                                        callback
                                    )
                                } else {
                                    DnsResolver.getInstance().query(
                                        underlyingNetwork,
                                        domain,
                                        DnsResolver.FLAG_NO_RETRY,
                                        Dispatchers.IO.asExecutor(),
                                        signal,
                                        callback
                                    )
                                }
                            }
                        }
                    }
                    // For domains matching the protected rules, the Android answer only chooses
                    // which message is logged. The value returned is the tunneled answer, or empty
                    // when the tunnel yields nothing.
                    val mergedAnswers = if (isProtectedRemoteDnsDomain(domain)) {
                        val remoteAnswers = remoteTcpDnsLookup(network, domain)
                        if (remoteAnswers.isNotBlank()) {
                            if (isUnsafeProtectedDnsResult(androidAnswers)) {
                                Logs.w("FOBOS DNS protected remote lookup recovered: type=$network domain=$domain answers=${answerCount(remoteAnswers)}")
                            } else if (shouldLogDnsSuccess(network, domain, SystemClock.elapsedRealtime() - startedAt)) {
                                Logs.i("FOBOS DNS protected remote lookup isolated: type=$network domain=$domain answers=${answerCount(remoteAnswers)}")
                            }
                            remoteAnswers
                        } else {
                            if (containsPoisonedDnsAnswer(androidAnswers)) {
                                Logs.w("FOBOS DNS rejected poisoned protected answer: type=$network domain=$domain answers=${answerCount(androidAnswers)}")
                            } else {
                                Logs.w("FOBOS DNS protected remote unavailable; failed closed: type=$network domain=$domain")
                            }
                            ""
                        }
                    } else {
                        androidAnswers
                    }
                    val elapsed = SystemClock.elapsedRealtime() - startedAt
                    // A blank result counts as a failure. Because ANDROID_DNS_CIRCUIT_FAILURES is
                    // 1, that single failure opens the 30 s circuit. The circuit check that
                    // follows then sees it open and returns its own answer from the run block,
                    // skipping the logging and caching steps.
                    if (mergedAnswers.isBlank()) {
                        markAndroidDnsFailure(network, domain, "empty", elapsed)
                        androidDnsCircuitResult(network, domain)?.also { return@run it }
                        Logs.w("FOBOS DNS lookup empty: type=$network domain=$domain elapsed=${elapsed}")
                    } else if (elapsed >= 1_500L) {
                        Logs.w("FOBOS DNS lookup slow: type=$network domain=$domain elapsed=${elapsed}")
                    } else if (shouldLogDnsSuccess(network, domain, elapsed)) {
                        Logs.i("FOBOS DNS lookup ok: type=$network domain=$domain elapsed=${elapsed}ms answers=${answerCount(mergedAnswers)}")
                    }
                    // cacheAndroidDnsResult drops blank and poisoned entries, so only usable
                    // addresses are stored. A non-blank result also clears this key's failure
                    // count and cool-down.
                    cacheAndroidDnsResult(network, domain, mergedAnswers)
                    if (mergedAnswers.isNotBlank()) markAndroidDnsSuccess(network, domain)
                    mergedAnswers
                }
            }
        } catch (e: Throwable) {
            // This catches timeouts, non-zero rcodes, DnsException and anything thrown on the
            // protected path. Protected domains get one more tunneled attempt, which may be served
            // from the remote cache, and still return empty if that gives nothing.
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            Logs.w("FOBOS DNS lookup failed: type=$network domain=$domain elapsed=${elapsed}", e)
            if (isProtectedRemoteDnsDomain(domain)) {
                val remoteAnswers = remoteTcpDnsLookup(network, domain)
                if (remoteAnswers.isNotBlank()) {
                    Logs.w("FOBOS DNS protected remote lookup recovered after failure: type=$network domain=$domain answers=${answerCount(remoteAnswers)}")
                    remoteAnswers
                } else {
                    Logs.w("FOBOS DNS protected lookup failed closed: type=$network domain=$domain")
                    ""
                }
            } else {
                // Recording the failure opens the circuit, since the threshold is 1.
                // androidDnsCircuitResult then runs its 400 ms fallback; the elvis fallbackLookup
                // runs only if the circuit turns out to be closed.
                markAndroidDnsFailure(network, domain, "query-failed", elapsed)
                androidDnsCircuitResult(network, domain) ?: fallbackLookup(network, domain, ANDROID_DNS_CIRCUIT_FALLBACK_TIMEOUT_MS)
            }
        }
    }

    /**
     * A result is unsafe when it is blank or when any one of its comma-separated entries is
     * poisoned.
     */
    private fun isUnsafeProtectedDnsResult(answers: String): Boolean {
        return answers.isBlank() || containsPoisonedDnsAnswer(answers)
    }

    private fun containsPoisonedDnsAnswer(answers: String): Boolean {
        return answers.split(',')
            .any { isPoisonedDnsAnswer(it.trim()) }
    }

    private fun isPoisonedDnsAnswer(answer: String): Boolean {
        return answer == "" || answer == "0.0.0.0" || answer == "::1"
    }

    /**
     * Decides which lookups go only through the tunneled TCP path, using the rule list from
     * FobosRoutingDefaults.
     */
    private fun isProtectedRemoteDnsDomain(domain: String): Boolean {
        return domain.matchesDomainRule(FobosRoutingDefaults.remoteDnsAppDomains)
    }

    /**
     * Matching domains get short cache TTLs and pass through applyFallbackSensitiveCdnGuard, which
     * keeps at most one answer.
     */
    private fun isFallbackSensitiveRemoteDnsDomain(domain: String): Boolean {
        return domain.matchesDomainRule(FobosRoutingDefaults.fallbackSensitiveDomains)
    }

    private fun String.matchesDomainRule(rules: List<String>): Boolean {
        val normalizedDomain = lowercase(Locale.ROOT)
            .trim()
            .trimEnd('.')
        if (normalizedDomain.isEmpty()) return false
        return rules.any { rule ->
            val ruleDomain = rule.substringAfter(':', rule)
                .lowercase(Locale.ROOT)
                .trim()
                .trimEnd('.')
            // An empty rule body, such as "domain:", never matches. Without this check it would
            // match every domain.
            if (ruleDomain.isEmpty()) return@any false
            when {
                rule.startsWith("full:", ignoreCase = true) -> normalizedDomain == ruleDomain
                rule.startsWith("domain:", ignoreCase = true) -> {
                    normalizedDomain == ruleDomain || normalizedDomain.endsWith(".$ruleDomain")
                }
                else -> normalizedDomain == ruleDomain
            }
        }
    }

    /**
     * Exactly one query type is sent: AAAA when network ends in "6", otherwise A. Any exception
     * collapses to an empty string, so callers only ever see a blank or non-blank answer.
     */
    private fun remoteTcpDnsLookup(network: String, domain: String): String {
        return runCatching {
            val fallbackSensitive = isFallbackSensitiveRemoteDnsDomain(domain)
            val queryTypes = if (network.endsWith("6")) {
                listOf(DnsResolver.TYPE_AAAA)
            } else {
                listOf(DnsResolver.TYPE_A)
            }
            val answers = queryTypes
                .flatMap { queryType ->
                    queryTunneledFallbackTcpDnsWithRetry(domain, queryType, fallbackSensitive)
                }
                .distinct()

            if (answers.isNotEmpty()) {
                // For fallback-sensitive domains the guard may shrink the list to a single
                // address.
                applyFallbackSensitiveCdnGuard(
                    domain = domain,
                    answers = answers,
                    fallbackSensitive = fallbackSensitive
                ).joinToString(",")
            } else {
                markRemoteDnsFailure(domain)
                ""
            }
        }.getOrElse {
            ""
        }
    }

    /**
     * This counter only drives the warning below, and it is reset when the primary endpoint
     * succeeds. The primary's cool-down itself is set in queryTunneledFallbackTcpDnsWithRetry.
     */
    private fun markRemoteDnsFailure(domain: String) {
        val failures = remoteDnsConsecutiveFailures.incrementAndGet()
        if (failures >= REMOTE_DNS_CIRCUIT_FAILURES) {
            Logs.w("FOBOS DNS runtime TCP circuit open; protected DNS remains tunnel-only: domain=$domain failures=$failures")
        }
    }

    /**
     * Candidates are tried in order: first the primary, which is skipped while its 120 s cool-down
     * runs, then the emergency endpoints. The first non-empty answer wins. An empty result from
     * the primary starts the cool-down, so lookups for every domain go straight to the emergency
     * endpoints until it expires.
     */
    private fun queryTunneledFallbackTcpDnsWithRetry(
        domain: String,
        queryType: Int,
        fallbackSensitive: Boolean
    ): List<String> {
        val primary = tcpDnsEndpoint(FobosDeployment.resolveRuntimeDns("tcp://1.1.1.1"))
        val emergencyEndpoints = FobosDeployment.TUNNELED_EMERGENCY_DNS.mapNotNull { tcpDnsEndpoint(it) }
        val now = SystemClock.elapsedRealtime()
        val candidates = buildList {
            if (primary != null && now >= remoteDnsCircuitOpenUntil.get()) {
                add(primary)
            }
            addAll(emergencyEndpoints)
        }.distinct()

        for (endpoint in candidates) {
            val isPrimary = endpoint == primary
            val label = if (isPrimary) "tunneled fallback" else "tunneled emergency"
            val answers = queryTunneledTcpDnsWithRetry(
                cacheHost = "socks-${label.substringAfter(' ')}:${endpoint.first}",
                host = endpoint.first,
                port = endpoint.second,
                domain = domain,
                queryType = queryType,
                label = label,
                fallbackSensitive = fallbackSensitive
            )
            if (answers.isNotEmpty()) {
                if (isPrimary) {
                    remoteDnsConsecutiveFailures.set(0)
                    remoteDnsCircuitOpenUntil.set(0L)
                }
                return answers
            }
            // This also runs when the answer came back empty rather than failing. A cache hit
            // counts as non-empty, so it never starts the cool-down.
            if (isPrimary) {
                remoteDnsCircuitOpenUntil.set(SystemClock.elapsedRealtime() + REMOTE_DNS_CIRCUIT_OPEN_MS)
                Logs.w("FOBOS DNS tunneled fallback circuit opened; emergency tunnel DNS will be used: domain=$domain type=$queryType cooldown=${REMOTE_DNS_CIRCUIT_OPEN_MS}ms")
            }
        }
        return emptyList()
    }

    private fun tcpDnsEndpoint(serverUrl: String): Pair<String, Int>? {
        return runCatching {
            val uri = URI(serverUrl)
            val host = uri.host ?: return@runCatching null
            val port = if (uri.port > 0) uri.port else 53
            host to port
        }.getOrNull()
    }

    /**
     * Lookup order is fresh cache, then live query, then stale cache, then empty. Normal domains
     * use 15 min fresh and 60 min stale windows; fallback-sensitive ones use 45 s and 3 min.
     */
    private fun queryTunneledTcpDnsWithRetry(
        cacheHost: String,
        host: String,
        port: Int,
        domain: String,
        queryType: Int,
        label: String,
        fallbackSensitive: Boolean = false
    ): List<String> {
        val cacheKey = remoteDnsCacheKey(cacheHost, port, domain, queryType)
        val freshTtlMs = if (fallbackSensitive) FALLBACK_SENSITIVE_DNS_CACHE_TTL_MS else REMOTE_DNS_CACHE_TTL_MS
        val staleTtlMs = if (fallbackSensitive) FALLBACK_SENSITIVE_DNS_STALE_CACHE_TTL_MS else REMOTE_DNS_STALE_CACHE_TTL_MS
        // Passing the stale TTL as the eviction limit keeps entries that are past fresh but within
        // stale. That way they are still available if the live query fails.
        cachedRemoteDnsAnswers(cacheKey, freshTtlMs, staleTtlMs)?.let { return it }

        runCatching {
            queryTunneledTcpDns(
                host = host,
                port = port,
                domain = domain,
                queryType = queryType
            )
        }.onSuccess { fetched ->
            val filtered = fetched
                .filter { answer -> !isPoisonedDnsAnswer(answer) }
                .distinct()
            // A reply made up only of poisoned addresses is treated as empty, so it is never
            // cached.
            if (filtered.isNotEmpty()) {
                remoteDnsCache[cacheKey] = RemoteDnsCacheEntry(
                    answers = filtered,
                    storedAt = SystemClock.elapsedRealtime()
                )
                // The recovered warning is logged for every label except "tunneled runtime".
                if (label != "tunneled runtime") {
                    Logs.w("FOBOS DNS $label recovered: domain=$domain type=$queryType answers=${filtered.size}")
                }
                return filtered
            }
            // Using the stale TTL as the maximum age accepts any entry up to 60 min old, or 3 min
            // for fallback-sensitive domains.
            cachedRemoteDnsAnswers(cacheKey, staleTtlMs, staleTtlMs)?.let { answers ->
                Logs.w("FOBOS DNS $label empty; using stale cache: domain=$domain type=$queryType answers=${answers.size}")
                return answers
            }
            return emptyList()
        }

        // This is reached when the query threw: connect timeout, SOCKS rejection, unexpected EOF,
        // read timeout, or an invalid DNS label.
        cachedRemoteDnsAnswers(cacheKey, staleTtlMs, staleTtlMs)?.let { answers ->
            Logs.w("FOBOS DNS $label failed; using stale cache: domain=$domain type=$queryType answers=${answers.size}")
            return answers
        }
        return emptyList()
    }

    /**
     * Non-sensitive answers pass through unchanged. For sensitive domains, only the first element
     * of whatever stabilizeAnswers returns is kept, so three candidates become one. An empty list
     * from it yields no answer, and the protected lookup then returns empty.
     */
    private fun applyFallbackSensitiveCdnGuard(
        domain: String,
        answers: List<String>,
        fallbackSensitive: Boolean
    ): List<String> {
        if (!fallbackSensitive) return answers
        val normalizedDomain = domain
            .lowercase(Locale.ROOT)
            .trim()
            .trimEnd('.')
        val stabilizedAnswers = FobosFallbackSensitiveRoutePolicy.stabilizeAnswers(
            host = normalizedDomain,
            answers = answers
        )
        if (stabilizedAnswers.firstOrNull() != answers.firstOrNull() &&
            shouldLogDnsSuccess("fallback-pin", normalizedDomain, 0L)
        ) {
            Logs.i("FOBOS DNS fallback-sensitive pinned answer selected: domain=$normalizedDomain selected=${stabilizedAnswers.firstOrNull().orEmpty()} candidates=${answers.size}")
        }
        // Both returns give the same one-element list. The size check only decides whether the
        // second log call is reached.
        if (answers.size < 2) return stabilizedAnswers.take(1)
        if (shouldLogDnsSuccess("cdn-guard", normalizedDomain, 0L)) {
            Logs.i("FOBOS DNS CDN guard pinned fallback-sensitive answer: domain=$normalizedDomain candidates=${answers.size}")
        }
        return stabilizedAnswers.take(1)
    }

    private fun remoteDnsCacheKey(host: String, port: Int, domain: String, queryType: Int): String {
        val normalizedDomain = domain
            .lowercase(Locale.ROOT)
            .trim()
            .trimEnd('.')
        return "$host:$port:$queryType:$normalizedDomain"
    }

    /**
     * Returns answers no older than maxAgeMs. Older entries are removed only once they are past
     * evictAfterMs. For example, a 20 min old entry checked with a 15 min fresh window and a 60
     * min eviction limit returns null but stays stored for a later stale read. remove(key, entry)
     * leaves alone an entry that was replaced concurrently.
     */
    private fun cachedRemoteDnsAnswers(
        cacheKey: String,
        maxAgeMs: Long,
        evictAfterMs: Long = REMOTE_DNS_STALE_CACHE_TTL_MS
    ): List<String>? {
        val entry = remoteDnsCache[cacheKey] ?: return null
        val ageMs = SystemClock.elapsedRealtime() - entry.storedAt
        if (ageMs <= maxAgeMs && entry.answers.isNotEmpty()) return entry.answers
        if (ageMs > evictAfterMs) {
            remoteDnsCache.remove(cacheKey, entry)
        }
        return null
    }

    /**
     * Stores a cleaned, de-duplicated list. If nothing usable remains, any existing entry for the
     * key is left untouched.
     */
    private fun cacheAndroidDnsResult(network: String, domain: String, answers: String) {
        val normalizedAnswers = answers
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot { isPoisonedDnsAnswer(it) }
            .distinct()
        if (normalizedAnswers.isEmpty()) return
        androidDnsCache[androidDnsCacheKey(network, domain)] = RemoteDnsCacheEntry(
            answers = normalizedAnswers,
            storedAt = SystemClock.elapsedRealtime()
        )
    }

    /**
     * Entries older than the 30 min stale window are evicted whatever maxAgeMs the caller passes.
     */
    private fun cachedAndroidDnsResult(network: String, domain: String, maxAgeMs: Long): String? {
        val cacheKey = androidDnsCacheKey(network, domain)
        val entry = androidDnsCache[cacheKey] ?: return null
        val ageMs = SystemClock.elapsedRealtime() - entry.storedAt
        if (ageMs <= maxAgeMs && entry.answers.isNotEmpty()) return entry.answers.joinToString(",")
        if (ageMs > ANDROID_DNS_STALE_CACHE_TTL_MS) {
            androidDnsCache.remove(cacheKey, entry)
        }
        return null
    }

    /**
     * Returns null only when the circuit is closed. While it is open, it returns stale cache up to
     * 30 min old, else a 400 ms fallback result, else an empty string. Callers therefore never
     * fall through to a full query during cool-down.
     */
    private fun androidDnsCircuitResult(network: String, domain: String): String? {
        val remainingMs = androidDnsCircuitRemainingMs(network, domain)
        if (remainingMs <= 0L) return null
        cachedAndroidDnsResult(network, domain, ANDROID_DNS_STALE_CACHE_TTL_MS)?.let { answers ->
            Logs.w("FOBOS DNS direct circuit cache hit: type=$network domain=$domain cooldownMs=$remainingMs answers=${answerCount(answers)}")
            return answers
        }
        Logs.w("FOBOS DNS direct circuit open; bounded fallback only: type=$network domain=$domain cooldownMs=$remainingMs timeout=${ANDROID_DNS_CIRCUIT_FALLBACK_TIMEOUT_MS}ms")
        val fallbackAnswers = fallbackLookup(network, domain, ANDROID_DNS_CIRCUIT_FALLBACK_TIMEOUT_MS)
        if (fallbackAnswers.isNotBlank()) return fallbackAnswers
        Logs.w("FOBOS DNS direct circuit empty; returning empty without blocking: type=$network domain=$domain cooldownMs=$remainingMs")
        return ""
    }

    /**
     * Returns the milliseconds left in the cool-down. An expired deadline clears both the deadline
     * and the failure count, so the next failure counts from 1.
     */
    private fun androidDnsCircuitRemainingMs(network: String, domain: String): Long {
        val cacheKey = androidDnsCacheKey(network, domain)
        val openUntil = androidDnsCircuitOpenUntil[cacheKey] ?: return 0L
        val now = SystemClock.elapsedRealtime()
        if (now >= openUntil) {
            androidDnsCircuitOpenUntil.remove(cacheKey)
            androidDnsFailureCounts.remove(cacheKey)
            return 0L
        }
        return openUntil - now
    }

    /**
     * With the threshold at 1, every failure sets the deadline to now plus 30 s, which extends a
     * circuit that is already open. The "opened" warning is logged only when there was no earlier
     * deadline or it had passed.
     */
    private fun markAndroidDnsFailure(network: String, domain: String, reason: String, elapsed: Long) {
        val cacheKey = androidDnsCacheKey(network, domain)
        val failures = androidDnsFailureCounts.getOrPut(cacheKey) { AtomicInteger(0) }.incrementAndGet()
        if (failures >= ANDROID_DNS_CIRCUIT_FAILURES) {
            val now = SystemClock.elapsedRealtime()
            val previous = androidDnsCircuitOpenUntil[cacheKey] ?: 0L
            androidDnsCircuitOpenUntil[cacheKey] = now + ANDROID_DNS_CIRCUIT_OPEN_MS
            if (now >= previous) {
                Logs.w("FOBOS DNS direct circuit opened: type=$network domain=$domain reason=$reason failures=$failures elapsed=${elapsed}ms cooldown=${ANDROID_DNS_CIRCUIT_OPEN_MS}ms")
            }
        }
    }

    /**
     * Any success closes the circuit at once and forgets earlier failures for this key.
     */
    private fun markAndroidDnsSuccess(network: String, domain: String) {
        val cacheKey = androidDnsCacheKey(network, domain)
        androidDnsFailureCounts.remove(cacheKey)
        androidDnsCircuitOpenUntil.remove(cacheKey)
    }

    /**
     * A network n and the domain "Example.COM." give the key "n:example.com". This same key
     * indexes the cache, the failure counts and the deadlines.
     */
    private fun androidDnsCacheKey(network: String, domain: String): String {
        val normalizedDomain = domain
            .lowercase(Locale.ROOT)
            .trim()
            .trimEnd('.')
        return "$network:$normalizedDomain"
    }

    /**
     * Connects to the local SOCKS port with a 700 ms connect timeout and a 900 ms read timeout. It
     * then performs a SOCKS5 CONNECT to host:port and exchanges one DNS message. A failed CONNECT
     * raises an IllegalStateException carrying the stage text, which the retry wrapper catches.
     * use closes the socket on every path.
     */
    private fun queryTunneledTcpDns(
        host: String,
        port: Int,
        domain: String,
        queryType: Int
    ): List<String> {
        val query = buildDnsQuery(domain, queryType)
        Socket().use { socket ->
            socket.soTimeout = REMOTE_DNS_READ_TIMEOUT_MS
            socket.connect(InetSocketAddress("", DataStore.socksPort), REMOTE_DNS_CONNECT_TIMEOUT_MS)

            val input = socket.getInputStream()
            val output = socket.getOutputStream()

            val connectError = openSocksTunnel(input, output, host, port)
            check(connectError == null) { connectError.toString() }

            return queryTcpDnsOnConnectedSocket(socket, query, queryType)
        }
    }

    /**
     * Uses DNS-over-TCP framing: a 2-byte big-endian length prefix on both the query and the
     * reply. readFully blocks until the whole reply arrives or the read timeout fires.
     */
    private fun queryTcpDnsOnConnectedSocket(socket: Socket, query: ByteArray, queryType: Int): List<String> {
        val output = DataOutputStream(socket.getOutputStream())
        output.writeShort(query.size)
        output.write(query)
        output.flush()

        val input = DataInputStream(socket.getInputStream())
        val responseLength = input.readUnsignedShort()
        val response = ByteArray(responseLength)
        input.readFully(response)
        return parseDnsResponse(response, queryType)
    }

    // Returns null when the SOCKS5 CONNECT succeeded, otherwise a description of the failed stage.
    private fun openSocksTunnel(input: InputStream, output: OutputStream, host: String, port: Int): String? {
        // Sends the SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
        output.write(byteArrayOf(0x05, 0x01, 0x00))
        output.flush()

        val methodReply = readFully(input, 2)
        // The server must pick method 0. Any other reply, such as 0xFF for no acceptable method,
        // is returned as a failure description.
        if (methodReply[0].toInt() != 0x05 || methodReply[1].toInt() != 0x00) {
            return "stage=method reply=${methodReply.joinToString(",")}"
        }

        // A dotted IPv4 host is sent as address type 1 with four raw bytes. Any other host,
        // including an IPv6 literal, is sent as a domain name (type 3) with a one-byte length
        // prefix.
        val ipBytes = parseIpv4Bytes(host)
        if (ipBytes != null) {
            output.write(byteArrayOf(0x05, 0x01, 0x00, 0x01))
            output.write(ipBytes)
        } else {
            val hostBytes = host.toByteArray(Charsets.UTF_8)
            output.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, hostBytes.size.toByte()))
            output.write(hostBytes)
        }
        // The port is written big-endian, so 53 becomes 0x00 0x35.
        output.write(
            byteArrayOf(
                ((port shr 8) and 0xff).toByte(),
                (port and 0xff).toByte()
            )
        )
        output.flush()

        // Reads the reply header (VER, REP, RSV, ATYP), then the bound address and its 2-byte
        // port, before REP is checked.
        val connectReply = readFully(input, 4)
        val replyCode = connectReply[1].toInt() and 0xff
        val atyp = connectReply[3].toInt() and 0xff
        consumeSocksAddress(input, atyp)
        readFully(input, 2)

        return if (replyCode == 0x00) {
            null
        } else {
            "stage=connect reply=$replyCode"
        }
    }

    private fun parseIpv4Bytes(value: String): ByteArray? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        val result = ByteArray(4)
        parts.forEachIndexed { index, part ->
            val number = part.toIntOrNull() ?: return null
            if (number !in 0..255) return null
            result[index] = number.toByte()
        }
        return result
    }

    /**
     * Loops because read may return fewer bytes than requested. End of stream raises
     * IllegalStateException("unexpected EOF").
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
     * Address type 1 skips 4 bytes, type 3 skips its length byte plus the name, and type 4 skips
     * 16 bytes. An unknown type consumes nothing.
     */
    private fun consumeSocksAddress(input: InputStream, atyp: Int) {
        when (atyp) {
            0x01 -> readFully(input, 4)
            0x03 -> {
                val length = readFully(input, 1)[0].toInt() and 0xff
                readFully(input, length)
            }
            0x04 -> readFully(input, 16)
        }
    }

    private fun buildDnsQuery(domain: String, queryType: Int): ByteArray {
        val transactionId = (SystemClock.elapsedRealtime() and 0xffff).toInt()
        val bytes = ByteArrayOutputStream()

        writeDnsShort(bytes, transactionId)
        writeDnsShort(bytes, 0x0100)
        writeDnsShort(bytes, 1)
        writeDnsShort(bytes, 0)
        writeDnsShort(bytes, 0)
        writeDnsShort(bytes, 0)

        domain.trim().trimEnd('.').split('.').forEach { label ->
            val labelBytes = label.toByteArray(Charsets.US_ASCII)
            // An empty label, such as in "a..b", or one over 63 bytes throws
            // IllegalArgumentException. The retry wrapper turns that into a stale-cache read or an
            // empty result. Under US_ASCII, non-ASCII characters are encoded as '?'.
            require(labelBytes.size in 1..63) { "invalid DNS label" }
            bytes.write(labelBytes.size)
            bytes.write(labelBytes)
        }
        bytes.write(0)
        writeDnsShort(bytes, queryType)
        writeDnsShort(bytes, DnsResolver.CLASS_IN)
        return bytes.toByteArray()
    }

    /**
     * Reads QDCOUNT at offset 4 and ANCOUNT at offset 6. Each question is skipped as a name plus 4
     * bytes. Each answer's fixed part is 10 bytes: type, class, TTL and RDLENGTH. Only records
     * matching the query type with class IN and 4- or 16-byte data are kept, so CNAME records are
     * skipped. A record cut short by the end of the packet adds nothing.
     */
    private fun parseDnsResponse(packet: ByteArray, queryType: Int): List<String> {
        if (packet.size < 12) return emptyList()
        var offset = 12
        val questionCount = readDnsShort(packet, 4)
        val answerCount = readDnsShort(packet, 6)

        repeat(questionCount) {
            offset = skipDnsName(packet, offset) + 4
            if (offset > packet.size) return emptyList()
        }

        val result = ArrayList<String>()
        repeat(answerCount) {
            offset = skipDnsName(packet, offset)
            if (offset + 10 > packet.size) return@repeat
            val type = readDnsShort(packet, offset)
            val dnsClass = readDnsShort(packet, offset + 2)
            val rdLength = readDnsShort(packet, offset + 8)
            offset += 10
            if (offset + rdLength > packet.size) return@repeat

            if (type == queryType && dnsClass == DnsResolver.CLASS_IN && (rdLength == 4 || rdLength == 16)) {
                InetAddress.getByAddress(packet.copyOfRange(offset, offset + rdLength)).hostAddress?.let(result::add)
            }
            offset += rdLength
        }
        return result
    }

    /**
     * Returns the offset just past a name. A compression pointer (top two bits set) is two bytes
     * long, so for the bytes 0xC0 0x0C at start the result is start + 2. Running off the packet
     * returns packet.size.
     */
    private fun skipDnsName(packet: ByteArray, start: Int): Int {
        var offset = start
        while (offset < packet.size) {
            val length = packet[offset].toInt() and 0xff
            offset++
            when {
                length == 0 -> return offset
                (length and 0xc0) == 0xc0 -> return offset + 1
                else -> offset += length
            }
        }
        return packet.size
    }

    /**
     * Reads a big-endian unsigned 16-bit value. parseDnsResponse's 12-byte minimum keeps the
     * header reads in bounds.
     */
    private fun readDnsShort(packet: ByteArray, offset: Int): Int {
        return ((packet[offset].toInt() and 0xff) shl 8) or
            (packet[offset + 1].toInt() and 0xff)
    }

    private fun writeDnsShort(output: ByteArrayOutputStream, value: Int) {
        output.write((value shr 8) and 0xff)
        output.write(value and 0xff)
    }

    /**
     * Uses a 900 ms timeout by default and 400 ms when called from the circuit path. A non-blank
     * result is cached and clears the failure state. An empty or failed result records a failure,
     * which reopens or extends the circuit, and returns an empty string.
     */
    private fun fallbackLookup(network: String, domain: String, timeoutMs: Long = ANDROID_DNS_FALLBACK_TIMEOUT_MS): String {
        val startedAt = SystemClock.elapsedRealtime()
        return runCatching {
            resolveAndroidFallbackWithTimeout(network, domain, timeoutMs)
        }.onSuccess { answers ->
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            if (answers.isBlank()) {
                markAndroidDnsFailure(network, domain, "fallback-empty", elapsed)
                Logs.w("FOBOS DNS fallback empty: type=$network domain=$domain elapsed=${elapsed}")
            } else {
                Logs.i("FOBOS DNS fallback recovered: type=$network domain=$domain elapsed=${elapsed}")
                cacheAndroidDnsResult(network, domain, answers)
                markAndroidDnsSuccess(network, domain)
            }
        }.onFailure {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            markAndroidDnsFailure(network, domain, "fallback-failed", elapsed)
            Logs.w("FOBOS DNS fallback failed: type=$network domain=$domain elapsed=${elapsed}", it)
        }.getOrDefault("")
    }

    /**
     * Runs getAllByName on the underlying network in the shared pool so the caller can stop
     * waiting after timeoutMs. Results are filtered by the last character of network: "4" keeps
     * addresses Welletor.isIPv4 accepts, "6" keeps those Welletor.isIPv6 accepts, and anything
     * else keeps all.
     */
    private fun resolveAndroidFallbackWithTimeout(network: String, domain: String, timeoutMs: Long): String {
        val upstream = underlyingNetwork
            ?: error("upstream network not found")
        val future = androidDnsFallbackExecutor.submit(Callable {
            val addresses = upstream.getAllByName(domain)
            val answers = ArrayList<String>()
            if (network.endsWith("4")) {
                for (address in addresses) {
                    val value = address.hostAddress ?: continue
                    if (Welletor.isIPv4(value)) answers.add(value)
                }
            } else if (network.endsWith("6")) {
                for (address in addresses) {
                    val value = address.hostAddress ?: continue
                    if (Welletor.isIPv6(value)) answers.add(value)
                }
            } else {
                for (address in addresses) {
                    val value = address.hostAddress ?: continue
                    answers.add(value)
                }
            }
            answers.joinToString(",")
        })
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (error: TimeoutException) {
            future.cancel(true)
            throw error
        } catch (error: Exception) {
            future.cancel(true)
            throw error.cause ?: error
        }
    }

    /**
     * Counts non-blank entries, so "a,b," gives 2 and "" gives 0.
     */
    private fun answerCount(answers: String): Int {
        if (answers.isBlank()) return 0
        return answers.split(',').count { it.isNotBlank() }
    }

    // Success logging is disabled.
    private fun shouldLogDnsSuccess(network: String, domain: String, elapsed: Long): Boolean {
        return false
    }

    /**
     * Forwards a wire-format DNS message to rawQuery on underlyingNetwork with the same 900 ms
     * timeout, bypassing the caches and circuits. An empty reply body becomes an exception
     * carrying the rcode. A timeout propagates to the caller as TimeoutCancellationException.
     */
    override fun exchange(message: ByteArray): ByteArray = runBlocking {
        withTimeout(ANDROID_DNS_QUERY_TIMEOUT_MS) {
            suspendCancellableCoroutine { ctx ->
                val signal = CancellationSignal()
                ctx.invokeOnCancellation {
                    signal.cancel()
                }
                DnsResolver.getInstance().rawQuery(
                    underlyingNetwork,
                    message,
                    DnsResolver.FLAG_NO_RETRY,
                    Dispatchers.IO.asExecutor(),
                    signal,
                    object : DnsResolver.Callback<ByteArray> {
                        override fun onAnswer(answer: ByteArray, rcode: Int) {
                            if (ctx.isActive) {
                                if (answer.isNotEmpty()) runCatching {
                                    ctx.resume(answer)
                                } else runCatching {
                                    ctx.resumeWithException(Exception("rcode $rcode"))
                                }
                            }
                        }

                        override fun onError(error: DnsResolver.DnsException) {
                            if (ctx.isActive) {
                                runCatching {
                                    ctx.resumeWithException(error)
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Reports that exchange can be used by the caller.
     */
    override fun supportExchange(): Boolean {
        return true
    }

    companion object {
        private const val REMOTE_DNS_CONNECT_TIMEOUT_MS = 700
        private const val REMOTE_DNS_READ_TIMEOUT_MS = 900
        private const val REMOTE_DNS_ATTEMPTS = 1
        private const val ANDROID_DNS_QUERY_TIMEOUT_MS = 900L
        private const val ANDROID_DNS_FALLBACK_TIMEOUT_MS = 900L
        private const val ANDROID_DNS_CIRCUIT_FALLBACK_TIMEOUT_MS = 400L
        /**
         * A threshold of 1 means a single empty or failed Android lookup opens that key's 30 s
         * circuit.
         */
        private const val ANDROID_DNS_CIRCUIT_FAILURES = 1
        private const val ANDROID_DNS_CIRCUIT_OPEN_MS = 30_000L
        private const val REMOTE_DNS_CIRCUIT_FAILURES = 1
        /**
         * This is the cool-down during which the primary tunneled DNS endpoint is skipped for
         * every domain.
         */
        private const val REMOTE_DNS_CIRCUIT_OPEN_MS = 120_000L
        /**
         * Fresh and stale windows for tunneled answers; the stale window also sets the eviction
         * age.
         */
        private const val REMOTE_DNS_CACHE_TTL_MS = 15L * 60 * 1000
        private const val REMOTE_DNS_STALE_CACHE_TTL_MS = 60L * 60 * 1000
        private const val FALLBACK_SENSITIVE_DNS_CACHE_TTL_MS = 45L * 1000
        private const val FALLBACK_SENSITIVE_DNS_STALE_CACHE_TTL_MS = 3L * 60 * 1000
        private const val ANDROID_DNS_CACHE_TTL_MS = 5L * 60 * 1000
        /**
         * Stale answers this old are still served while a direct circuit is open; beyond this age
         * they are evicted.
         */
        private const val ANDROID_DNS_STALE_CACHE_TTL_MS = 30L * 60 * 1000
        private const val DNS_SUCCESS_LOG_INTERVAL_MS = 120_000L
        private const val DNS_SLOW_SUCCESS_MS = 250L

        private val dnsSuccessLogAt = ConcurrentHashMap<String, Long>()
        /**
         * Keyed by cache host, port, query type and normalized domain, so each tunneled endpoint
         * has its own entries.
         */
        private val remoteDnsCache = ConcurrentHashMap<String, RemoteDnsCacheEntry>()
        private val androidDnsCache = ConcurrentHashMap<String, RemoteDnsCacheEntry>()
        private val androidDnsFailureCounts = ConcurrentHashMap<String, AtomicInteger>()
        /**
         * Maps each network:domain key to the elapsedRealtime deadline until which its direct
         * circuit stays open.
         */
        private val androidDnsCircuitOpenUntil = ConcurrentHashMap<String, Long>()
        private val remoteDnsConsecutiveFailures = AtomicInteger(0)
        private val remoteDnsCircuitOpenUntil = AtomicLong(0L)
        /**
         * Two daemon threads handle fallbacks, so a third concurrent fallback waits in the queue.
         * That waiting time counts against the caller's timeout, because future.get starts timing
         * at submit.
         */
        private val androidDnsFallbackExecutor = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "fobos-dns-fallback").apply { isDaemon = true }
        }

        /**
         * Resets every shared cache, counter and deadline. A lookup already in flight may write
         * new entries after this returns.
         */
        fun clearRuntimeCaches() {
            dnsSuccessLogAt.clear()
            remoteDnsCache.clear()
            androidDnsCache.clear()
            androidDnsFailureCounts.clear()
            androidDnsCircuitOpenUntil.clear()
            remoteDnsConsecutiveFailures.set(0)
            remoteDnsCircuitOpenUntil.set(0L)
        }

        /**
         * Used by both caches. storedAt comes from elapsedRealtime, so entry ages are unaffected
         * by wall-clock changes.
         */
        private data class RemoteDnsCacheEntry(
            val answers: List<String>,
            val storedAt: Long
        )
    }
}
