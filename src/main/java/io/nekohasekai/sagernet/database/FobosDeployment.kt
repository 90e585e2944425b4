package io.nekohasekai.sagernet.database

object FobosDeployment {

    const val DEFAULT_NAIVE_HOST = ""
    const val DEFAULT_NAIVE_PORT = 443

    const val PROFILE_TUNNELED_DNS = "profile://dns"

    const val NAIVE_STABLE_INSECURE_CONCURRENCY = 16
    const val NAIVE_STABLE_TUNNEL_TIMEOUT_SECONDS = 900
    const val NAIVE_STABLE_IDLE_TIMEOUT_SECONDS = 300
    const val NAIVE_STABLE_NO_POST_QUANTUM = true

    const val DIAGNOSTIC_VPS_DNS = ""

    val TUNNELED_EMERGENCY_DNS = emptyList<String>()

    const val DIRECT_DNS = "tcp://1.1.1.1"
    const val REMOTE_DNS = "tcp://1.1.1.1"

    const val TUNNELED_FALLBACK_DNS = "tcp://1.1.1.1"

    const val DEFAULT_PROFILE_NAME = "Fobos NL"

    fun isProfileDnsEndpoint(value: String): Boolean {
        return value.trim().equals(PROFILE_TUNNELED_DNS, ignoreCase = true)
    }

    fun resolveRuntimeDns(raw: String, profileDns: String = currentProfileRuntimeDns()): String {
        val trimmed = raw.trim()
        if (!isProfileDnsEndpoint(trimmed)) return trimmed
        return profileDns
    }

    // Uses the server address of the first usable profile among started, current and selected.
    fun currentProfileRuntimeDns(): String {
        val candidates = listOf(
            runCatching { DataStore.startedProfile }.getOrDefault(0L),
            runCatching { DataStore.currentProfile }.getOrDefault(0L),
            runCatching { DataStore.selectedProxy }.getOrDefault(0L),
        ).filter { it > 0L }.distinct()
        for (id in candidates) {
            val host = runCatching { SagerDatabase.proxyDao.getById(id)?.requireBean()?.serverAddress }.getOrNull()
            val dns = runtimeDnsForHost(host)
            if (dns.isNotBlank()) return dns
        }
        // An empty host never passes the usability check, so this always returns a blank string.
        return runtimeDnsForHost("")
    }

    fun runtimeDnsForHost(host: String?): String {
        val resolvedHost = normalizeRuntimeDnsHost(host)
        if (!isUsableRuntimeDnsHost(resolvedHost)) return ""
        val dialHost = if (resolvedHost.contains(":") && !resolvedHost.startsWith("[")) {
            "[$resolvedHost]"
        } else {
            resolvedHost
        }
        return "tcp://$dialHost"
    }

    fun isUsableRuntimeDnsHost(host: String?): Boolean {
        val normalized = normalizeRuntimeDnsHost(host)
        if (normalized.isBlank()) return false
        return normalized.lowercase() !in setOf("localhost", "127.0.0.1", "::1", "0.0.0.0")
    }

    // Strips scheme, path, query, IPv6 brackets and a trailing port from the host.
    private fun normalizeRuntimeDnsHost(host: String?): String {
        var value = host?.trim().orEmpty()
        if (value.isBlank()) return ""
        value = value.removePrefix("tcp://").removePrefix("udp://").removePrefix("https://").removePrefix("http://")
        value = value.substringBefore("/").substringBefore("?").trim()
        if (value.startsWith("[") && value.contains("]")) {
            value = value.substringAfter("[").substringBefore("]").trim()
        } else {
            val colonCount = value.count { it == ':' }
            // Only a single colon followed by a number counts as a port. "dns.example:853" becomes
            // "dns.example", while an unbracketed "::1" has two colons and is kept whole.
            if (colonCount == 1 && value.substringAfterLast(":").toIntOrNull() != null) {
                value = value.substringBeforeLast(":").trim()
            }
        }
        return value
    }

}
