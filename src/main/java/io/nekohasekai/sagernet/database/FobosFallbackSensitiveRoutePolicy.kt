/*
 * Keeps a persisted ledger of per-host, per-IPv4 probe outcomes for hosts that match
 * FobosAdaptiveEngine.fallbackSensitiveDomains, and turns it into one pinned IP per host.
 * observeCandidate folds each result into a pipe-and-newline text record in
 * DataStore.configurationStore. hostOverrides, pinnedIp, stabilizeAnswers and diagnostics read the
 * ledger back, drop ineligible entries and rank the rest by score, then by latency. Every load and
 * save of the ledger runs inside synchronized(lock), so concurrent observations cannot overwrite
 * each other's read-modify-write.
 */
package io.nekohasekai.sagernet.database

import java.util.Locale

/**
 * Fallback-Sensitive Route Policy.
 *
 * Learns which resolved IPv4 behaves well for the configured fallback-sensitive domains
 * and exposes the best known-good IP per host as a pin: via [hostOverrides] as
 * `domain -> ip` overrides and via [stabilizeAnswers] to put the pinned IP first in
 * resolver answers.
 */
object FobosFallbackSensitiveRoutePolicy {

    private const val KEY_LEDGER = "fobosFallbackSensitiveRouteLedgerV1"
    /**
     * A candidate stops being pin-eligible once its last observation is older than this, which is
     * twenty minutes.
     */
    private const val PIN_TTL_MS = 20 * 60_000L
    private const val MIN_PIN_SAMPLES = 1
    private const val MIN_PIN_SUCCESS_RATE = 75
    private const val RECOVERY_PIN_SUCCESS_RATE = 40
    private const val RECOVERY_PIN_SCORE = 55
    private const val MAX_PIN_EWMA_MS = 1_800L
    private const val RECOVERY_PIN_EWMA_MS = 900L
    private const val MAX_CANDIDATES = 32

    private val lock = Any()

    data class Candidate(
        val host: String,
        val ip: String,
        val samples: Int,
        val successes: Int,
        val failures: Int,
        val ewmaMs: Long,
        val lastAt: Long,
        val source: String
    ) {
        // Truncates toward zero, so 2 successes out of 3 samples gives 66.
        val successRate: Int get() = if (samples <= 0) 0 else ((successes * 100.0) / samples).toInt().coerceIn(0, 100)
        // For example, a success rate of 75 with an ewma of 600 ms gives a latency score of 92 and
        // a score of (600 + 184) / 10 = 78, just enough for the strict pin threshold.
        val score: Int get() {
            val latencyScore = when {
                successes <= 0 -> 0
                ewmaMs <= 500L -> 100
                ewmaMs <= 900L -> 92
                ewmaMs <= 1_800L -> 80
                else -> 45
            }
            // Weighted 80% success rate, 20% latency, in integer arithmetic.
            return (successRate * 8 + latencyScore * 2) / 10
        }
    }

    fun observeCandidate(
        host: String,
        ip: String,
        ok: Boolean,
        elapsedMs: Long,
        source: String
    ) {
        // Observations for hosts outside the fallback-sensitive set, or for anything that is not a
        // dotted IPv4 literal, are ignored and nothing is written.
        val cleanHost = host.normalizeHost()
        val cleanIp = ip.trim()
        if (!cleanHost.isFallbackSensitiveHost() || !cleanIp.isIpv4Literal()) return
        synchronized(lock) {
            // Entries are keyed by "host|ip". If the stored text holds duplicate keys, associateBy
            // keeps the last one.
            val current = loadCandidates().associateBy { "${it.host}|${it.ip}" }.toMutableMap()
            val key = "$cleanHost|$cleanIp"
            val previous = current[key]
            // A negative elapsed time is treated as 0 so it cannot pull the average below zero.
            val safeElapsed = elapsedMs.coerceAtLeast(0L)
            // Latency is a 70/30 moving average over successes only. For example, a previous 1000
            // ms and a new 500 ms success give (7000 + 1500) / 10 = 850. A failure keeps the old
            // value, and the first success after only failures takes the raw elapsed time.
            val updated = Candidate(
                host = cleanHost,
                ip = cleanIp,
                samples = (previous?.samples ?: 0) + 1,
                successes = (previous?.successes ?: 0) + if (ok) 1 else 0,
                failures = (previous?.failures ?: 0) + if (ok) 0 else 1,
                ewmaMs = if (previous == null || previous.successes <= 0) safeElapsed else if (ok) {
                    ((previous.ewmaMs * 7L) + (safeElapsed * 3L)) / 10L
                } else {
                    previous.ewmaMs
                },
                lastAt = System.currentTimeMillis(),
                source = source.sanitizeSource()
            )
            current[key] = updated
            // Only the 32 most recently observed entries are kept, so older host/IP pairs are
            // evicted.
            saveCandidates(current.values.sortedByDescending { it.lastAt }.take(MAX_CANDIDATES))
        }
    }

    /**
     * Returns one IP per host: the eligible candidate with the highest score, with ties going to
     * the lower ewma.
     */
    fun hostOverrides(): Map<String, String> {
        val now = System.currentTimeMillis()
        return synchronized(lock) {
            loadCandidates()
                .asSequence()
                .filter { it.host.isFallbackSensitiveHost() }
                .filter { candidate -> isPinEligible(candidate, now) }
                .groupBy({ it.host }, { it })
                .mapNotNull { (host, candidates) ->
                    candidates
                        .sortedWith(compareByDescending<Candidate> { it.score }.thenBy { it.ewmaMs })
                        .firstOrNull()
                        ?.let { host to it.ip }
                }
                .toMap()
        }
    }

    fun pinnedIp(host: String): String? {
        val normalized = host.normalizeHost()
        return hostOverrides()[normalized]
    }

    fun stabilizeAnswers(host: String, answers: List<String>): List<String> {
        val normalized = host.normalizeHost()
        if (!normalized.isFallbackSensitiveHost()) return answers
        // Without a pin the answers are cut to the first entry. An empty list stays empty.
        val pinned = pinnedIp(normalized) ?: return answers.take(1).ifEmpty { answers }
        // The pinned IP goes first, and distinct drops its later duplicate, so [b, a] pinned to a
        // becomes [a, b].
        return (listOf(pinned) + answers).distinct()
    }

    fun selectedAnswerChanged(
        host: String,
        before: List<String>,
        after: List<String>
    ): Boolean = host.normalizeHost().isFallbackSensitiveHost() && before.firstOrNull() != after.firstOrNull()

    fun diagnostics(): String {
        val now = System.currentTimeMillis()
        val candidates = synchronized(lock) { loadCandidates() }
        // hostOverrides reloads the ledger under its own lock, so an observation in between can
        // make pins and candidates disagree slightly.
        val active = hostOverrides()
        val best = candidates
            .filter { it.host.isFallbackSensitiveHost() }
            .sortedWith(compareByDescending<Candidate> { it.score }.thenBy { it.ewmaMs })
            .take(8)
        return buildString {
            appendLine("FOBOS Fallback-Sensitive Route Policy 0.3.37")
            appendLine(
                "enabled=true scope=fallback-sensitive-only candidates=${candidates.size} pins=${active.size} " +
                    "ttlMs=$PIN_TTL_MS minSamples=$MIN_PIN_SAMPLES minSuccessRate=$MIN_PIN_SUCCESS_RATE " +
                    "recoverySuccessRate=$RECOVERY_PIN_SUCCESS_RATE maxEwmaMs=$MAX_PIN_EWMA_MS " +
                    "recoveryEwmaMs=$RECOVERY_PIN_EWMA_MS apply=local-resolver+layered-probe+next-config-build"
            )
            appendLine("activePins=" + active.entries.joinToString("; ") { "${it.key}->${it.value}" }.ifBlank { "none" })
            appendLine(
                "best=" + best.joinToString("; ") {
                    "${it.host}@${it.ip} score=${it.score} ok=${it.successes}/${it.samples} ewma=${it.ewmaMs}ms " +
                        "age=${now - it.lastAt}ms pinEligible=${isPinEligible(it, now)} source=${it.source}"
                }.ifBlank { "none" }
            )
        }.trim()
    }

    fun clear() {
        // An empty ledger string decodes to a single empty line, which decodeCandidate rejects, so
        // loading yields no candidates.
        synchronized(lock) { DataStore.configurationStore.putString(KEY_LEDGER, "") }
    }

    /**
     * A candidate passes through one of two routes. The strict route needs a success rate of at
     * least 75 and a score of at least 78. The recovery route needs a success rate of at least 40,
     * a score of at least 55 and an ewma of at most 900 ms. For example, 1 success in 2 samples at
     * 800 ms scores (400 + 184) / 10 = 58, which passes only through recovery.
     */
    private fun isPinEligible(candidate: Candidate, now: Long): Boolean {
        if (!candidate.host.isFallbackSensitiveHost()) return false
        if (now - candidate.lastAt > PIN_TTL_MS) return false
        if (candidate.samples < MIN_PIN_SAMPLES || candidate.successes <= 0) return false
        if (candidate.ewmaMs > MAX_PIN_EWMA_MS) return false
        val strictSuccess = candidate.successRate >= MIN_PIN_SUCCESS_RATE && candidate.score >= 78
        val recoverySuccess = candidate.successRate >= RECOVERY_PIN_SUCCESS_RATE &&
            candidate.score >= RECOVERY_PIN_SCORE &&
            candidate.ewmaMs <= RECOVERY_PIN_EWMA_MS
        return strictSuccess || recoverySuccess
    }

    /**
     * Lines that fail to decode are silently skipped rather than aborting the load.
     */
    private fun loadCandidates(): List<Candidate> = DataStore.configurationStore
        .getString(KEY_LEDGER).orEmpty()
        .lineSequence()
        .mapNotNull(::decodeCandidate)
        .toList()

    private fun saveCandidates(candidates: Collection<Candidate>) {
        DataStore.configurationStore.putString(KEY_LEDGER, candidates.joinToString("\n", transform = ::encodeCandidate))
    }

    private fun encodeCandidate(candidate: Candidate): String = listOf(
        candidate.host,
        candidate.ip,
        candidate.samples.toString(),
        candidate.successes.toString(),
        candidate.failures.toString(),
        candidate.ewmaMs.toString(),
        candidate.lastAt.toString(),
        candidate.source
    ).joinToString("|")

    private fun decodeCandidate(line: String): Candidate? {
        val parts = line.split("|")
        // Records with fewer than eight fields are rejected, and fields beyond the eighth are
        // ignored.
        if (parts.size < 8) return null
        val host = parts[0].normalizeHost()
        val ip = parts[1]
        val samples = parts[2].toIntOrNull() ?: return null
        val successes = parts[3].toIntOrNull() ?: return null
        val failures = parts[4].toIntOrNull() ?: return null
        val ewma = parts[5].toLongOrNull() ?: return null
        val lastAt = parts[6].toLongOrNull() ?: return null
        return Candidate(host, ip, samples, successes, failures, ewma, lastAt, parts[7].sanitizeSource())
    }

    private fun String.isFallbackSensitiveHost(): Boolean {
        val host = normalizeHost()
        if (host.isBlank()) return false
        return FobosAdaptiveEngine.fallbackSensitiveDomains.any { rule ->
            val value = rule.substringAfter(':', rule).trim().trimEnd('.').lowercase(Locale.ROOT)
            when {
                value.isBlank() -> false
                rule.startsWith("full:", true) -> host == value
                // With "domain:" the rule also matches subdomains, so "a.example.com" matches but
                // "badexample.com" does not. Any other prefix, or no prefix, means an exact match.
                rule.startsWith("domain:", true) -> host == value || host.endsWith(".$value")
                else -> host == value
            }
        }
    }

    private fun String.normalizeHost(): String = trim().trimEnd('.').lowercase(Locale.ROOT)
    /**
     * The source is capped at 48 characters and stripped of the field and record separators so it
     * cannot break the ledger format.
     */
    private fun String.sanitizeSource(): String = take(48).replace('|', '_').replace('\n', ' ')
    private fun String.isIpv4Literal(): Boolean {
        val parts = split(".")
        // Each of the four parts must parse as an integer from 0 to 255. Because toIntOrNull
        // accepts them, parts such as "01" also pass.
        return parts.size == 4 && parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }
}
