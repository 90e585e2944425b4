/*
 * Keeps learned per-network host lists as newline-separated records of host, network key and epoch
 * seconds, joined by tabs, in DataStore string fields. Each record call rewrites a list: it parses
 * the list, drops expired rows and the matching host/network row, then appends a fresh row or
 * leaves it out. Recording a host in one list also removes the same pair from the other. Routing
 * reads filter rows by TTL and by currentNetworkKey, while candidate hosts ignore both filters.
 * Writers are synchronized on the object; readers are not.
 */
package io.nekohasekai.sagernet.database

/**
 * Adaptive per-network route store persisted in [DataStore]; learned entries expire after a TTL.
 *
 * Data is split into two persisted maps:
 * - [DataStore.fobosProblemSites]: problem hosts only; never used as routing rules.
 * - [DataStore.fobosLearnedProxyDomains] / [DataStore.fobosLearnedDirectDomains]: learned hosts
 *   keyed by network, kept for 14 days.
 */
object FobosAdaptiveRouteStore {

    /** 14 days in seconds. */
    private const val TTL_SECONDS = 14L * 24 * 60 * 60

    /**
     * A missing or unparsable epoch becomes 0, so that row counts as expired on the next read or
     * rewrite.
     */
    private data class Entry(val host: String, val netKey: String, val epoch: Long)

    /**
     * Volatile so that reads on other threads see the latest key. An empty key turns off the
     * network filter in liveHosts.
     */
    @Volatile
    var currentNetworkKey: String = ""

    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    private fun parseEntries(raw: String?): List<Entry> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split('\n')
            .mapNotNull { line ->
                val parts = line.split('\t')
                // Lines without a valid host are skipped. A missing network field becomes empty,
                // and liveHosts treats an empty field as matching any network.
                val host = normalizeHost(parts.getOrNull(0) ?: return@mapNotNull null) ?: return@mapNotNull null
                Entry(
                    host = host,
                    netKey = parts.getOrNull(1)?.trim().orEmpty(),
                    epoch = parts.getOrNull(2)?.trim()?.toLongOrNull() ?: 0L,
                )
            }
    }

    private fun parseHosts(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split('\n')
            .mapNotNull { normalizeHost(it) }
            .distinct()
    }

    fun normalizeHost(input: String): String? {
        val raw = input.trim().lowercase()
        if (raw.isEmpty()) return null
        val cleaned = raw.substringBefore('\t')
            .substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore(':')
            .removePrefix("www.")
            .trim('.')
        // Single-label names such as "localhost" are rejected.
        if (cleaned.isEmpty() || !cleaned.contains('.')) return null
        if (cleaned.any { it.isWhitespace() }) return null
        // isLetterOrDigit also accepts non-ASCII letters, so internationalized names pass
        // unencoded.
        if (cleaned.any { !(it.isLetterOrDigit() || it == '.' || it == '-') }) return null
        val labels = cleaned.split('.')
        if (labels.size < 2 || labels.any { it.isEmpty() }) return null
        if (cleaned.length > 253) return null
        return cleaned
    }

    /**
     * A row is live when its age is at most 1,209,600 seconds and its network key is empty,
     * matches the current key, or no current key is set.
     */
    private fun liveHosts(raw: String?): List<String> {
        val now = nowSec()
        val net = currentNetworkKey
        return parseEntries(raw)
            .filter { now - it.epoch <= TTL_SECONDS }
            .filter { net.isEmpty() || it.netKey.isEmpty() || it.netKey == net }
            .map { it.host }
            .distinct()
    }

    fun getProblemDomains(): List<String> = parseHosts(DataStore.fobosProblemSites)

    fun getLearnedProxyHosts(): List<String> = liveHosts(DataStore.fobosLearnedProxyDomains)

    fun getLearnedDirectHosts(): List<String> = liveHosts(DataStore.fobosLearnedDirectDomains)

    fun getProxyRules(): List<String> = getLearnedProxyHosts().map { "domain:$it" }

    fun getDirectRules(): List<String> = getLearnedDirectHosts().map { "domain:$it" }

    fun getCandidateHosts(): List<String> {
        // Problem sites plus all learned hosts, regardless of TTL or network.
        // Routing still uses only the live learned hosts above.
        return (getProblemDomains() + allLearnedHosts(DataStore.fobosLearnedProxyDomains) +
            allLearnedHosts(DataStore.fobosLearnedDirectDomains)).distinct()
    }

    /**
     * Ignores TTL and network, so expired rows still count until a rewrite prunes them.
     */
    private fun allLearnedHosts(raw: String?): List<String> = parseEntries(raw).map { it.host }.distinct()

    @Synchronized
    fun recordProxy(host: String, netKey: String) {
        val normalizedHost = normalizeHost(host) ?: return
        // Removing the pair from the opposite list leaves a host/network pair in at most one list.
        // Rows for other networks stay untouched.
        DataStore.fobosLearnedProxyDomains = upsert(DataStore.fobosLearnedProxyDomains, normalizedHost, netKey)
        DataStore.fobosLearnedDirectDomains = removeEntry(DataStore.fobosLearnedDirectDomains, normalizedHost, netKey)
    }

    @Synchronized
    fun recordDirect(host: String, netKey: String) {
        val normalizedHost = normalizeHost(host) ?: return
        DataStore.fobosLearnedDirectDomains = upsert(DataStore.fobosLearnedDirectDomains, normalizedHost, netKey)
        DataStore.fobosLearnedProxyDomains = removeEntry(DataStore.fobosLearnedProxyDomains, normalizedHost, netKey)
    }

    @Synchronized
    fun recordNeutral(host: String, netKey: String) {
        val normalizedHost = normalizeHost(host) ?: return
        DataStore.fobosLearnedProxyDomains = removeEntry(DataStore.fobosLearnedProxyDomains, normalizedHost, netKey)
        DataStore.fobosLearnedDirectDomains = removeEntry(DataStore.fobosLearnedDirectDomains, normalizedHost, netKey)
    }

    /**
     * Problem sites are not cleared.
     */
    @Synchronized
    fun clear() {
        DataStore.fobosLearnedProxyDomains = ""
        DataStore.fobosLearnedDirectDomains = ""
    }

    /**
     * Expired rows are pruned only during a write. The new row goes last with the current time,
     * which restarts its TTL.
     */
    private fun upsert(raw: String?, host: String, netKey: String): String {
        val now = nowSec()
        val kept = parseEntries(raw)
            .filter { now - it.epoch <= TTL_SECONDS }
            .filterNot { it.host == host && it.netKey == netKey }
        val all = kept + Entry(host, netKey, now)
        return all.joinToString("\n") { "${it.host}\t${it.netKey}\t${it.epoch}" }
    }

    /**
     * Does the same pruning without appending. When no rows are kept, the field is stored as an
     * empty string.
     */
    private fun removeEntry(raw: String?, host: String, netKey: String): String {
        val now = nowSec()
        val kept = parseEntries(raw)
            .filter { now - it.epoch <= TTL_SECONDS }
            .filterNot { it.host == host && it.netKey == netKey }
        return kept.joinToString("\n") { "${it.host}\t${it.netKey}\t${it.epoch}" }
    }

    /**
     * Example output: "net=? problemSites=2 learnedProxy=1[a.com] learnedDirect=0"; host brackets
     * appear only for non-empty lists.
     */
    fun diagnostics(): String {
        val net = currentNetworkKey.ifEmpty { "?" }
        val problem = getProblemDomains().size
        val proxy = getLearnedProxyHosts()
        val direct = getLearnedDirectHosts()
        return "FobosAdaptiveRouteStore net=$net problemSites=$problem learnedProxy=${proxy.size}" +
                (if (proxy.isEmpty()) "" else proxy.joinToString(",", "[", "]")) +
                " learnedDirect=${direct.size}" +
                (if (direct.isEmpty()) "" else direct.joinToString(",", "[", "]"))
    }
}
