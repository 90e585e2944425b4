package io.nekohasekai.sagernet.utils

// This file shows part of the FobosLayeredProbe object: its probe level enum and the code that
// builds the DNS, payload and performance summary text. Members used here and declared
// elsewhere in the object include:
//   private fun percentile(sorted: List<Long>, percentile: Int): Long
//   private fun extractDetailLong(detail: String, key: String): Long?
//   private class DnsProbe
//   private class TimedProbe
object FobosLayeredProbe {
    enum class ProbeLevel(
        val id: String,
        val heavyMatrices: Boolean,
        val fullTargetPool: Boolean
    ) {
        QUICK("quick", heavyMatrices = false, fullTargetPool = false),
        /**
         * DEEP and FULL both run the heavy matrices; only FULL also uses the full target pool.
         */
        DEEP("deep", heavyMatrices = true, fullTargetPool = false),
        FULL("full", heavyMatrices = true, fullTargetPool = true)
    }

    private fun dnsRepeatSummary(results: List<DnsProbe>): String {
        // A probe counts as ok only when it returned answers. Latencies come only from ok probes,
        // while errors are gathered from every probe.
        val ok = results.filter { it.answers.isNotEmpty() }
        // Poisoned answers are excluded before counting distinct addresses.
        val unique = ok.flatMap { it.answers }.filter { !isPoisoned(it) }.distinct()
        // At most three distinct error strings are kept.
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

    private fun payloadVariantSummary(prefix: String, results: List<TimedProbe>): String {
        val ok = results.filter { it.ok }
        val failed = results.size - ok.size
        val elapsed = ok.map { it.elapsedMs }.sorted()
        // These lists are sorted because percentile is given them. kbps and bytes only need min,
        // max and average, so they stay unsorted.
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
        // The 2500ms threshold matches the "slow>2500ms" label and the payload thresholds in
        // performanceLens.
        val slow = ok.count { it.elapsedMs > 2500L }
        // Only the first two failure details are kept, to keep the line short.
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

    private fun compactPayloadDetail(detail: String): String {
        val tls = extractDetailLong(detail, "tls")
        val firstByte = extractDetailLong(detail, "firstByte")
        val kbps = extractDetailLong(detail, "kbps")
        val status = Regex("status=([^\\s]+)").find(detail)?.groupValues?.getOrNull(1).orEmpty()
        // Missing timings print as -1 and missing kbps as 0. An absent status prints as an empty
        // string.
        return "status=$status tls=${tls ?: -1}ms firstByte=${firstByte ?: -1}ms kbps=${kbps ?: 0L}"
    }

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
        // Insertion-ordered, so hosts with equal times keep first-seen order after the stable
        // descending sort. Each host keeps only its largest time.
        val slowHosts = linkedMapOf<String, Long>()

        // Active down/up are overwritten on each match, so the last matching line wins.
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
                // This is the worst per-host average, not the worst single connect.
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
                    // Every resolver field is tallied on its own. An android field that is ≥1500ms
                    // counts in both dnsSlow and androidSlow.
                    if (status != "ok" || ms >= 900L) {
                        dnsSlow++
                        if (dnsSamples.size < 8) dnsSamples += "$host:$label=$status/${ms}ms"
                    }
                    if (label == "android" && ms >= 1500L) androidSlow++
                }
            }
            // Summary lines written by payloadVariantSummary match this pattern. Its counts are
            // summed, while max and firstByteP90 keep the largest value seen. A "-" in either
            // field parses to 0.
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

        // Branch order matters. The first two verdicts need socksMaxAvgMs in 1..150, so a run with
        // no socks lines (0) can never be "core-fast". Socks-ok runs with slow payload or DNS get
        // the variance verdict even when payloads also failed.
        val verdict = when {
            socksFailures == 0 && socksMaxAvgMs in 1L..150L && payloadFailed == 0 && payloadSlow == 0 && dnsSlow == 0 -> "core-fast"
            socksFailures == 0 && socksMaxAvgMs in 1L..150L && (payloadSlow > 0 || dnsSlow > 0) -> "core-ok-local-dns-or-cdn-variance"
            socksFailures > 0 || payloadFailed > 0 -> "needs-host-level-review"
            else -> "insufficient-samples"
        }
        val loadNote = when {
            // Only heavyMatrices picks the note, so DEEP and FULL share the same text.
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
            // At most eight slow hosts are listed, slowest first.
            append("slowHosts=${slowHosts.entries.sortedByDescending { it.value }.take(8).joinToString("; ") { "${it.key}=${it.value}ms" }.ifBlank { "none" }}")
        }.trim()
    }

}
