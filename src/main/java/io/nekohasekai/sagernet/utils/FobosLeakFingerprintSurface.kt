/*
 * Builds a multi-line diagnostic report on DNS leak risk, resolver fanout and TLS fingerprint
 * exposure, using DataStore settings and the active profile. diagnostics() resolves the remote and
 * direct DNS settings through FobosDeployment and shows them. It adds fixed explanatory lines, the
 * fanout flag and a transport TLS summary taken from the current profile's bean.
 * resolverFanoutRisk() does the same resolution and marker check by itself, so callers can get the
 * flag without the report. No state is kept between calls.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.fmt.naive.NaiveBean

object FobosLeakFingerprintSurface {
    fun diagnostics(): String {
        // These resolved values only feed the shown remoteDns/directDns fields, because
        // resolverFanoutRisk() below reads and resolves both settings again.
        val remote = resolvedDns(DataStore.remoteDns)
        val direct = resolvedDns(DataStore.directDns)
        val anycastFanout = resolverFanoutRisk()
        return buildList {
            add("FOBOS Leak/Fingerprint Surface 0.3.36")
            add("dnsLeakBrowserTest=required appProbeAuthoritative=false reason=fobos-app-process-excluded-for-native-outbound vpnStarted=${SagerNet.started}")
            add("dnsResolverFanoutRisk=${anycastFanout} remoteDns=${safeDns(remote)} directDns=${safeDns(direct)} interpretation=public-anycast-resolvers-can-appear-as-many-dns-servers")
            add("tlsJa3Ja4 browserToSite=browser-owned vpnCanRewrite=false naiveTransportTls=client-to-proxy onlyControlledByTransport=true")
            add(transportTlsSummary())
            add("canvasFingerprint browser-owned vpnCanRewrite=false mitigation=browser-privacy-profile-or-owned-webview-not-vpn-core")
            add("webrtcIpv6Guard=${DataStore.enableVPNInterfaceIPv6Address} appBypass=${DataStore.allowAppsBypassVpn} russianAppBypass=${DataStore.fobosRussianAppBypass}")
            add("dnsLeakVerdictHint=operator/carrier/private DNS in browser test is leak; Cloudflare/Akamai-like anycast DNS through tunneled resolver is fanout risk, not proof of direct leak")
        }.joinToString("\n")
    }

    fun resolverFanoutRisk(): Boolean {
        val remote = resolvedDns(DataStore.remoteDns)
        val direct = resolvedDns(DataStore.directDns)
        return isPublicAnycastResolver(remote) || isPublicAnycastResolver(direct)
    }

    /**
     * If runtime resolution gives a blank result, the raw setting is used instead, and the result
     * is trimmed either way.
     */
    private fun resolvedDns(value: String): String = FobosDeployment.resolveRuntimeDns(value).ifBlank { value }.trim()

    private fun isPublicAnycastResolver(value: String): Boolean {
        val lower = value.trim().lowercase()
        // This is a plain substring match on the lowercased value, so a longer URL or hostname
        // that contains a marker also counts.
        return publicAnycastDnsMarkers.any { it in lower }
    }

    /**
     * Newlines and carriage returns become commas so a multi-line DNS list stays on one report
     * line. A blank value shows as "empty" and output is capped at 160 characters.
     */
    private fun safeDns(value: String): String = value.ifBlank { "empty" }
        .replace('\n', ',')
        .replace('\r', ',')
        .take(160)

    private fun transportTlsSummary(): String {
        // A requireBean failure becomes null, which leads to the profile=none branch.
        val bean = runCatching { SagerNet.currentProfile?.requireBean() }.getOrNull()
        val caProvider = when (DataStore.providerRootCA) {
            0 -> "mozilla"
            1 -> "system"
            2 -> "system-and-user"
            3 -> "custom-root-store"
            else -> "unknown"
        }
        return when {
            bean is NaiveBean -> {
                // A non-blank per-profile certificate takes precedence over the global root store
                // in the reported label.
                val customCa = bean.certificate.isNotBlank()
                // SNI counts as set when sni is non-blank or, failing that, serverAddress is
                // non-blank.
                val sniSet = bean.sni.orEmpty().ifBlank { bean.serverAddress.orEmpty() }.isNotBlank()
                "transportTls=${if (customCa) "verified-custom-ca" else "verified-" + caProvider} profile=naive sniSet=$sniSet customProfileCa=$customCa allowInsecureSupported=false recommendation=keep-certificate-verification-on"
            }
            bean == null -> "transportTls=unknown profile=none caProvider=$caProvider recommendation=check-active-profile"
            else -> "transportTls=profile-dependent profile=${bean.javaClass.simpleName} caProvider=$caProvider recommendation=allow-insecure-must-stay-off-by-default"
        }
    }

    /**
     * The markers are lowercase so they can match the lowercased value in isPublicAnycastResolver.
     */
    private val publicAnycastDnsMarkers = listOf(
        "1.1.1.1",
        "1.0.0.1",
        "cloudflare",
        "8.8.8.8",
        "8.8.4.4",
        "dns.google"
    )
}
