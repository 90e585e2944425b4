/*
 * Keeps a stored ledger of probe results for each host and IPv4 pair, and turns the fresh,
 * reliable entries into host-to-IP pins. observeCandidate loads the whole ledger from the
 * configuration store under one lock, updates one entry's counts and latency average, and writes
 * back the 64 most recently seen entries. It then reports the sample to FobosQualityEngine outside
 * the lock. hostOverrides reads the same ledger, keeps hosts that match the routing rules and pass
 * the thresholds, and picks one IP for each host.
 */
package io.nekohasekai.sagernet.database

import java.util.Locale

object FobosBestIpCdnBrain {

    private const val KEY_LEDGER = "fobosBestIpCdnLedgerV1"
    private const val MAX_CANDIDATES = 64
    /**
     * A pin expires 20 minutes (1,200,000 ms) after its candidate was last observed.
     */
    private const val PIN_TTL_MS = 20 * 60_000L
    private const val MIN_PIN_SAMPLES = 2

    private val lock = Any()

    data class Candidate(
        val host: String,
        val ip: String,
        val samples: Int,
        val successes: Int,
        val failures: Int,
        val ewmaMs: Long,
        val lastAt: Long,
    ) {
        // The percentage is truncated, so 2 successes out of 3 samples gives 66.
        val successRate: Int
            get() = if (samples <= 0) 0 else ((successes * 100.0) / samples).toInt().coerceIn(0, 100)

        // The score is 70% success rate and 30% latency tier. For example, a rate of 100 with an
        // ewma of 1000 gives a tier of 78, so (700 + 234) / 10 = 93.
        val score: Int
            get() {
                // With no successes the latency tier is 0, and the rate is also 0, so the score is
                // 0.
                val latency = if (successes <= 0) 0 else when {
                    ewmaMs <= 400 -> 100
                    ewmaMs <= 900 -> 90
                    ewmaMs <= 1600 -> 78
                    ewmaMs <= 2800 -> 62
                    else -> 42
                }
                return ((successRate * 7) + (latency * 3)) / 10
            }
    }

    fun observeCandidate(
        host: String,
        ip: String,
        ok: Boolean,
        elapsedMs: Long,
        source: String = "probe",
    ) {
        if (!DataStore.fobosBestIpCdnBrainRuntimeEnabled) return
        val normalizedHost = normalizeHost(host)
        val normalizedIp = ip.trim()
        if (normalizedHost.isBlank() || !normalizedIp.isIpv4()) return

        synchronized(lock) {
            val now = System.currentTimeMillis()
            // associateBy keeps the last line for a repeated host|ip key, so duplicate ledger
            // lines collapse to one entry.
            val all = loadCandidates().associateBy { "${it.host}|${it.ip}" }.toMutableMap()
            val old = all["$normalizedHost|$normalizedIp"]
            val safeElapsed = elapsedMs.coerceAtLeast(0L)
            // Worked average: an old ewma of 1000 and a new 500 ms success give (7000 + 1500) / 10
            // = 850.
            all["$normalizedHost|$normalizedIp"] = Candidate(
                host = normalizedHost,
                ip = normalizedIp,
                samples = (old?.samples ?: 0) + 1,
                successes = (old?.successes ?: 0) + if (ok) 1 else 0,
                failures = (old?.failures ?: 0) + if (ok) 0 else 1,
                // Latency average weights the previous value 70% and the new sample 30%.
                ewmaMs = if (old == null || old.successes <= 0) {
                    // Until the first success, each sample's elapsed time replaces the average,
                    // even when that sample failed.
                    safeElapsed
                } else if (ok) {
                    ((old.ewmaMs * 7) + (safeElapsed * 3)) / 10
                } else {
                    // Failed probes leave the average unchanged, so timeouts do not skew latency.
                    old.ewmaMs
                },
                lastAt = now,
            )
            // The entry just updated carries the newest lastAt, so the trim to MAX_CANDIDATES
            // never drops it.
            saveCandidates(all.values.sortedByDescending { it.lastAt }.take(MAX_CANDIDATES))
        }

        // The label combines host and IP as host@ip, and the category is blank.
        FobosQualityEngine.observe(
            category = "",
            label = "$normalizedHost@$normalizedIp",
            ok = ok,
            elapsedMs = elapsedMs,
            source = source,
        )
    }

    /**
     * When a host has several qualifying IPs, the highest score wins, and ties go to the lower
     * ewmaMs.
     */
    fun hostOverrides(): Map<String, String> {
        if (!DataStore.fobosBestIpCdnBrainRuntimeEnabled) return emptyMap()
        val now = System.currentTimeMillis()
        // The rule list is built before taking the lock, because it does not touch the ledger.
        val patterns = pinnedHostRules()
        synchronized(lock) {
            return loadCandidates()
                .asSequence()
                .filter { matchesAnyRule(it.host, patterns) }
                .filter {
                    // A candidate with 3 samples and 2 successes has a rate of 66 and is rejected
                    // even if it is fast.
                    it.samples >= MIN_PIN_SAMPLES &&
                        it.successRate >= 75 &&
                        it.score >= 70
                }
                .filter { now - it.lastAt <= PIN_TTL_MS }
                .groupBy { it.host }
                .mapNotNull { (host, candidates) ->
                    candidates
                        .sortedWith(compareByDescending<Candidate> { it.score }.thenBy { it.ewmaMs })
                        .firstOrNull()
                        ?.let { host to it.ip }
                }
                .toMap()
        }
    }

    fun diagnostics(): String {
        // The candidates and the pins are read under separate lock sections, so an observation in
        // between can make their counts disagree.
        val candidates = synchronized(lock) { loadCandidates() }
        val pins = hostOverrides()
        val top = candidates
            .sortedWith(compareByDescending<Candidate> { it.score }.thenBy { it.ewmaMs })
            .take(8)
        return buildString {
            appendLine("FOBOS Best-IP/CDN Brain 0.4.2")
            appendLine("enabled=${DataStore.fobosBestIpCdnBrainRuntimeEnabled} setting=${DataStore.fobosBestIpCdnBrain} experimental04=${DataStore.fobos04ExperimentalEnabled} candidates=${candidates.size} pins=${pins.size} ttlMs=$PIN_TTL_MS")
            appendLine("activePins=${pins.entries.joinToString("; ") { "${it.key}->${it.value}" }.ifBlank { "none" }}")
            appendLine("best=${top.joinToString("; ") { "${it.host}@${it.ip} score=${it.score} ok=${it.successes}/${it.samples} ewma=${it.ewmaMs}" }.ifBlank { "none" }}")
        }.trim()
    }

    fun clear() {
        synchronized(lock) {
            // An empty ledger decodes to no candidates, because its single blank line has fewer
            // than 7 fields.
            DataStore.configurationStore.putString(KEY_LEDGER, "")
        }
    }

    private fun pinnedHostRules(): List<String> {
        return (FobosRoutingDefaults.remoteDnsAppDomains + FobosAdaptiveEngine.fallbackSensitiveDomains)
            .distinct()
    }

    private fun matchesAnyRule(host: String, rules: List<String>): Boolean {
        val normalizedHost = normalizeHost(host)
        if (normalizedHost.isBlank()) return false
        return rules.any { rule ->
            val pattern = rule.substringAfter(':', rule).trim().trimEnd('.').lowercase(Locale.ROOT)
            if (pattern.isBlank()) return@any false
            when {
                rule.startsWith("full:", ignoreCase = true) -> normalizedHost == pattern
                // "domain:" matches the host itself and its subdomains: "a.example.com" matches,
                // but "badexample.com" does not.
                rule.startsWith("domain:", ignoreCase = true) -> normalizedHost == pattern || normalizedHost.endsWith(".$pattern")
                else -> normalizedHost == pattern
            }
        }
    }

    private fun loadCandidates(): List<Candidate> {
        return DataStore.configurationStore.getString(KEY_LEDGER).orEmpty()
            .lineSequence()
            .mapNotNull { line -> decodeCandidate(line) }
            .toList()
    }

    private fun saveCandidates(candidates: Collection<Candidate>) {
        DataStore.configurationStore.putString(
            KEY_LEDGER,
            candidates.joinToString("\n") { candidate -> encodeCandidate(candidate) },
        )
    }

    // One ledger line: host|ip|samples|successes|failures|ewmaMs|lastAt
    private fun encodeCandidate(candidate: Candidate): String {
        return listOf(
            candidate.host,
            candidate.ip,
            candidate.samples,
            candidate.successes,
            candidate.failures,
            candidate.ewmaMs,
            candidate.lastAt,
        ).joinToString("|")
    }

    private fun decodeCandidate(line: String): Candidate? {
        val parts = line.split('|')
        // A line with too few fields or a non-numeric count is skipped rather than failing the
        // load. Extra fields are ignored.
        if (parts.size < 7) return null
        return Candidate(
            host = normalizeHost(parts[0]),
            ip = parts[1],
            samples = parts[2].toIntOrNull() ?: return null,
            successes = parts[3].toIntOrNull() ?: return null,
            failures = parts[4].toIntOrNull() ?: return null,
            ewmaMs = parts[5].toLongOrNull() ?: return null,
            lastAt = parts[6].toLongOrNull() ?: return null,
        )
    }

    private fun normalizeHost(host: String): String {
        return host.trim().trimEnd('.').lowercase(Locale.ROOT)
    }

    /**
     * The address must have exactly four dot-separated parts, each 0..255, so IPv6 addresses are
     * never recorded.
     */
    private fun String.isIpv4(): Boolean {
        val parts = split('.')
        return parts.size == 4 && parts.all { part ->
            val value = part.toIntOrNull()
            value != null && value in 0..255
        }
    }
}
