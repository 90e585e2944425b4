/*
 * Keeps a persisted quality record for each category and label pair, fed by observe() and read
 * back by snapshot() and diagnostics(). Each observation reads the whole ledger from the
 * configuration store, merges one sample into its metric, keeps the 96 most recently updated
 * metrics and writes the ledger back, all under one lock. The ledger holds one pipe-separated line
 * per metric, so encodeMetric and decodeMetric must keep the same eleven-field order. Failed or
 * slow samples are also sent to the diagnostics log.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.utils.FobosDiagnostics
import java.util.Locale

object FobosQualityEngine {

    /**
     * Running totals for one category and label pair, stored as one ledger line; ewmaMs is a
     * smoothed latency of successful samples.
     */
    data class Metric(
        val key: String,
        val category: String,
        val label: String,
        val samples: Int,
        val successes: Int,
        val failures: Int,
        val ewmaMs: Long,
        val lastMs: Long,
        val lastOk: Boolean,
        val lastAt: Long,
        val bytes: Long,
    ) {
        /**
         * Truncated percentage, e.g. 3 successes out of 4 samples gives 75; zero samples gives 0.
         */
        val successRate: Int
            get() = if (samples <= 0) 0 else ((successes * 100.0 / samples).toInt()).coerceIn(0, 100)

        val score: Int
            get() {
                // Latency is bucketed rather than scaled, and a metric with no successes scores 0
                // here regardless of ewmaMs.
                val latencyScore = when {
                    successes <= 0 -> 0
                    ewmaMs <= 350L -> 100
                    ewmaMs <= 750L -> 92
                    ewmaMs <= 1500L -> 82
                    ewmaMs <= 2500L -> 68
                    ewmaMs <= 4000L -> 52
                    else -> 35
                }
                // Weights success 60% and latency 40%, e.g. rate 80 and ewma 600 ms (bucket 92)
                // gives (480 + 368) / 10 = 84.
                return ((successRate * 6) + (latencyScore * 4)) / 10
            }
    }

    data class Snapshot(
        val enabled: Boolean,
        val metrics: List<Metric>,
        val worst: List<Metric>,
        val best: List<Metric>,
    )

    private const val KEY_LEDGER = "fobosQualityEngineLedgerV1"
    private const val MAX_METRICS = 96
    private const val EWMA_PREVIOUS_WEIGHT = 7
    private const val EWMA_CURRENT_WEIGHT = 3
    /**
     * Guards every read-modify-write of the ledger so concurrent observations do not overwrite
     * each other's updates.
     */
    private val lock = Any()

    fun observe(
        category: String,
        label: String,
        ok: Boolean,
        elapsedMs: Long,
        source: String = "runtime",
        bytes: Long = 0L,
    ) {
        // Returns early when the runtime setting is off, so nothing is stored or logged.
        if (!DataStore.fobosQualityEngineRuntimeEnabled) return
        val safeCategory = normalizeToken(category)
        val safeLabel = normalizeLabel(label)
        // Inputs that normalize to nothing are dropped rather than stored under a bare ":" key.
        if (safeCategory.isBlank() || safeLabel.isBlank()) return
        val key = "$safeCategory:$safeLabel"
        val sample = elapsedMs.coerceAtLeast(0L)
        synchronized(lock) {
            // Decoding and re-encoding the whole ledger for every sample also drops any line that
            // fails to decode.
            val existingMap = loadMetrics().associateBy { it.key }.toMutableMap()
            val previous = existingMap[key]
            val samples = (previous?.samples ?: 0) + 1
            val successes = (previous?.successes ?: 0) + if (ok) 1 else 0
            val failures = (previous?.failures ?: 0) + if (!ok) 1 else 0
            // The average restarts from this sample for a new metric or for the first success
            // after only failures, so failure timings do not linger in it.
            val nextEwma = if (previous == null || previous.successes <= 0 && ok) {
                sample
            } else if (ok) {
                ((previous.ewmaMs * EWMA_PREVIOUS_WEIGHT) + (sample * EWMA_CURRENT_WEIGHT)) / 10L
            } else {
                // Failures leave the latency average unchanged; they count only through
                // successRate.
                previous.ewmaMs
            }
            val metric = Metric(
                key = key,
                category = safeCategory,
                label = safeLabel,
                samples = samples,
                successes = successes,
                failures = failures,
                ewmaMs = nextEwma,
                lastMs = sample,
                lastOk = ok,
                lastAt = System.currentTimeMillis(),
                bytes = (previous?.bytes ?: 0L) + bytes.coerceAtLeast(0L),
            )
            existingMap[key] = metric
            saveMetrics(prune(existingMap.values))
        }
        // Only failures or samples of 2500 ms and more are logged, and logging runs outside the
        // lock.
        if (!ok || elapsedMs >= 2500L) {
            FobosDiagnostics.record("", "FobosQualityEngine", "quality sample source=$source category=$safeCategory label=$safeLabel ok=$ok elapsed=$sample")
        }
    }

    fun snapshot(): Snapshot {
        val metrics = synchronized(lock) { loadMetrics() }.sortedByDescending { it.lastAt }
        val enabled = DataStore.fobosQualityEngineRuntimeEnabled
        // Worst needs at least two samples or one failure; ties at the same score go to more
        // failures, then to the most recent update.
        val worst = metrics
            .filter { it.samples >= 2 || it.failures > 0 }
            .sortedWith(compareBy<Metric> { it.score }.thenByDescending { it.failures }.thenByDescending { it.lastAt })
            .take(8)
        // Best needs at least two successes; ties at the same score go to the lower smoothed
        // latency.
        val best = metrics
            .filter { it.successes >= 2 }
            .sortedWith(compareByDescending<Metric> { it.score }.thenBy { it.ewmaMs })
            .take(8)
        return Snapshot(enabled = enabled, metrics = metrics, worst = worst, best = best)
    }

    fun diagnostics(): String {
        val snapshot = snapshot()
        return buildString {
            appendLine("FOBOS Quality Engine 0.4.0")
            appendLine("enabled=${snapshot.enabled} setting=${DataStore.fobosQualityEngine} experimental04=${DataStore.fobos04ExperimentalEnabled} metrics=${snapshot.metrics.size}")
            appendLine("worst=${snapshot.worst.joinToString("; ") { it.shortLine() }.ifBlank { "none" }}")
            appendLine("best=${snapshot.best.joinToString("; ") { it.shortLine() }.ifBlank { "none" }}")
        }.trim()
    }

    fun clear() {
        // An empty ledger decodes to no metrics, because any line with fewer than eleven fields is
        // rejected.
        synchronized(lock) { DataStore.configurationStore.putString(KEY_LEDGER, "") }
    }

    private fun Metric.shortLine(): String {
        return "$key score=$score ok=${successes}/$samples ewma=${ewmaMs}ms last=$lastMs"
    }

    // Keeps only the most recently updated metrics.
    private fun prune(metrics: Collection<Metric>): List<Metric> = metrics.sortedByDescending { it.lastAt }.take(MAX_METRICS)

    private fun loadMetrics(): List<Metric> = (DataStore.configurationStore.getString(KEY_LEDGER) ?: "")
        .lineSequence()
        .mapNotNull { decodeMetric(it) }
        .toList()

    private fun saveMetrics(metrics: Collection<Metric>) {
        DataStore.configurationStore.putString(KEY_LEDGER, metrics.joinToString("\n") { encodeMetric(it) })
    }

    private fun encodeMetric(metric: Metric): String {
        // Strips separators so a value cannot split into extra fields or lines when the ledger is
        // decoded.
        fun clean(value: Any) = value.toString().replace("|", "_").replace("\n", "_")
        return listOf(
            metric.key,
            metric.category,
            metric.label,
            metric.samples,
            metric.successes,
            metric.failures,
            metric.ewmaMs,
            metric.lastMs,
            if (metric.lastOk) "1" else "0",
            metric.lastAt,
            metric.bytes,
        ).joinToString("|") { clean(it) }
    }

    private fun decodeMetric(line: String): Metric? {
        val parts = line.split('|')
        // Lines with too few fields are skipped; fields after the eleventh are ignored.
        if (parts.size < 11) return null
        return Metric(
            key = parts[0],
            category = parts[1],
            label = parts[2],
            samples = parts[3].toIntOrNull() ?: return null,
            successes = parts[4].toIntOrNull() ?: return null,
            failures = parts[5].toIntOrNull() ?: return null,
            ewmaMs = parts[6].toLongOrNull() ?: return null,
            lastMs = parts[7].toLongOrNull() ?: return null,
            lastOk = parts[8] == "1",
            lastAt = parts[9].toLongOrNull() ?: return null,
            bytes = parts[10].toLongOrNull() ?: 0L,
        )
    }

    /**
     * Turns whitespace runs into single dashes and caps the length at 48, e.g. " Proxy  Group "
     * becomes "proxy-group".
     */
    private fun normalizeToken(value: String): String = value
        .trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), "-")
        .trim('-')
        .take(48)

    /**
     * Like normalizeToken but allows 96 characters, keeps edge dashes and swaps pipes for
     * underscores.
     */
    private fun normalizeLabel(value: String): String = value
        .trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), "-")
        .replace("|", "_")
        .take(96)
}
