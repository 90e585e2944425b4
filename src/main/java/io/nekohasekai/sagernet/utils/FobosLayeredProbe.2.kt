package io.nekohasekai.sagernet.utils

import android.net.Network
import android.os.Build
import android.os.SystemClock
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.core.FobosCoreAdapterRegistry
import io.nekohasekai.sagernet.bg.core.FobosSingBoxRuntime
import io.nekohasekai.sagernet.bg.core.FobosVpnCoreManagers
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import java.net.InetSocketAddress
import java.net.Socket

object FobosLayeredProbe {

    fun networkInventory(active: Network?): String {
        // Any failure turns into one descriptive line instead of propagating to the caller.
        return runCatching {
            val networks = SagerNet.connectivity.allNetworks.toList()
            buildString {
                append("underlyingCandidate=").append(active).append(" allNetworks=").append(networks.size).appendLine()
                networks.forEach { network ->
                    appendLine(describeNetwork(network, network == active))
                    // Link properties can be null for a network that has disappeared; such a
                    // network gets only its description line.
                    SagerNet.connectivity.getLinkProperties(network)?.let { link ->
                        appendLine(describeLinkProperties(link))
                    }
                }
            }.trim()
        }.getOrElse { err ->
            "network inventory failed: ${err.javaClass.simpleName}: ${err.message.orEmpty()}"
        }
    }

    fun profileAndCoreSettings(findings: MutableList<String>): String {
        return runCatching {
            val profile = SagerNet.currentProfile
            val bean = profile?.requireBean()
            buildString {
                appendLine("serviceStarted=${SagerNet.started}")
                appendLine("profile selected=${DataStore.selectedProxy} current=${DataStore.currentProfile} started=${DataStore.startedProfile}")
                val routeMode = DataStore.routeMode
                val serviceMode = DataStore.serviceMode
                val tunImplementation = DataStore.tunImplementation
                val actualTunImplementation = FobosVpnSessionStore.effectiveActualTunImplementation()
                val mtu = DataStore.mtu
                appendLine("routeMode=$routeMode serviceMode=$serviceMode requestedTun=$tunImplementation actualTun=${actualTunImplementation ?: "unknown"} mtu=$mtu")
                appendLine("vpnSession=${FobosVpnSessionStore.describeEffectiveSession()}")
                appendLine(FobosCoreAdapterRegistry.diagnosticSummary())
                appendLine(
                    "coreRuntime activeCore=${FobosVpnCoreManagers.stats().backend.id} " +
                        "coreManagerState=${FobosVpnCoreManagers.stats().state.name.lowercase()} " +
                        "singBoxRuntimeAvailable=${FobosSingBoxRuntime.locate().available} " +
                        "useSingBoxRuntime=${DataStore.fobosUseSingBoxRuntimeEnabled} " +
                        "singBoxRuntimeProfileId=${DataStore.fobosSingBoxRuntimeProfileId}"
                )
                appendLine(FobosSingBoxRuntime.diagnosticSummary(profile))
                appendLine("dns remote=${DataStore.remoteDns} direct=${DataStore.directDns} bootstrap=${DataStore.bootstrapDns}")
                appendLine(
                    "dns flags routing=${DataStore.enableDnsRouting} fakeDns=${DataStore.enableFakeDns} " +
                        "localDirect=${DataStore.useLocalDnsAsDirectDns} localBootstrap=${DataStore.useLocalDnsAsBootstrapDns}"
                )
                appendLine(
                    "domain strategies routing=${DataStore.domainStrategy} outbound=${DataStore.outboundDomainStrategy} " +
                        "direct=${DataStore.outboundDomainStrategyForDirect} server=${DataStore.outboundDomainStrategyForServer} naiveChain=UseIPv4"
                )
                appendLine(
                    "inbounds socks=${DataStore.socksPort} http=${DataStore.httpPort} localDns=${DataStore.localDNSPort} " +
                        "requireHttp=${DataStore.requireHttp} appendHttp=${DataStore.appendHttpProxy}"
                )
                appendLine(
                    "slow flags sniffing=${DataStore.trafficSniffing} destOverride=${DataStore.destinationOverride} " +
                        "appStats=${DataStore.appTrafficStatistics} profileStats=${DataStore.profileTrafficStatistics} pcap=${DataStore.enablePcap}"
                )
                appendLine("profile name=${profile?.displayName()} type=${profile?.displayType()}")
                // True for Naive beans or whenever the TUN implementation is anything other than
                // 1.
                val appSelfMustBeExcluded = bean is NaiveBean || DataStore.tunImplementation != 1
                appendLine(
                    "transport architecture=" +
                        if (bean is NaiveBean) {
                            "vpn-tun-core -> local-socks -> native-naive; appSelfMustBeExcluded=true"
                        } else {
                            "vpn-tun-core; appSelfMustBeExcluded=$appSelfMustBeExcluded"
                        }
                )
                // Empty when the device lists no ABIs.
                val primaryAbi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
                val installedAbiVariant = installedAbiVariant()
                appendLine("abi primary=$primaryAbi installedVariant=$installedAbiVariant versionCode=1 androidCode=729")
                if (primaryAbi == "arm64-v8a" && installedAbiVariant != "arm64-v8a") {
                    findings += "Installed APK ABI is $installedAbiVariant on an arm64-v8a device; install the arm64-v8a APK to avoid slower native core."
                }
                if (bean is NaiveBean) {
                    appendLine(
                        "naive proto=${bean.proto} endpoint=${bean.serverAddress}:${bean.serverPort} final=${bean.finalAddress}:${bean.finalPort}"
                    )
                    appendLine(
                        "naive sniPresent=${bean.sni.isNotBlank()} userPresent=${bean.username.isNotBlank()} " +
                            "passPresent=${bean.password.isNotBlank()} noPostQuantum=${bean.noPostQuantum}"
                    )
                    appendLine("naive concurrency=${bean.insecureConcurrency} tunnelTimeout=${bean.tunnelTimeout} idleTimeout=${bean.idleTimeout}")
                    // A null concurrency counts as 0, so anything but exactly 16 is reported,
                    // including null.
                    if ((bean.insecureConcurrency ?: 0) != 16) {
                        findings += "Naive concurrency is ${bean.insecureConcurrency}; expected 16 for the current fast profile."
                    }
                    // A null flag is not true, so it is reported as well.
                    if (bean.noPostQuantum != true) {
                        findings += "Naive post-quantum mode is ${bean.noPostQuantum}; expected true for the mobile-stable profile."
                    }
                }
            }.trim()
        }.getOrElse { err ->
            "profile/core settings failed: ${err.javaClass.simpleName}: ${err.message.orEmpty()}"
        }
    }

    // Prefers arm64-v8a when the device supports it, otherwise the primary ABI.
    private fun installedAbiVariant(): String {
        return Build.SUPPORTED_ABIS.firstOrNull { it == "arm64-v8a" }
            ?: Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
    }

    fun localListenerAudit(findings: MutableList<String>): String {
        val socks = probeLocalTcp("socks", DataStore.socksPort)
        val http = if (DataStore.requireHttp) {
            probeLocalTcp("http", DataStore.httpPort)
        } else {
            // A skipped HTTP probe reports ok=true with 0 ms, so it never adds a finding below.
            TimedProbe(true, 0, "local-listener name=http status=skipped reason=requireHttp=false")
        }
        // Findings come only while the service is started, so closed ports on a stopped service
        // are not reported.
        if (SagerNet.started && !socks.ok) findings += "Local SOCKS inbound is not reachable: ${socks.detail}."
        if (SagerNet.started && DataStore.requireHttp && !http.ok) findings += "Local HTTP inbound is not reachable: ${http.detail}."
        // Always two lines, SOCKS first, then HTTP.
        return listOf(socks.detail, http.detail).joinToString("\n")
    }

    private fun probeLocalTcp(name: String, port: Int): TimedProbe {
        // elapsedRealtime is monotonic, so timings are unaffected by wall-clock changes.
        val started = SystemClock.elapsedRealtime()
        return runCatching {
            // The socket is closed as soon as connect returns, so only reachability and connect
            // time are measured.
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), 1_500)
            }
            val elapsed = SystemClock.elapsedRealtime() - started
            TimedProbe(true, elapsed, "local-listener name=$name port=$port status=ok connect=${elapsed}ms")
        }.getOrElse { err ->
            val elapsed = SystemClock.elapsedRealtime() - started
            // Elapsed is kept on failure: a value near 1500 ms means the timeout ran out, while a
            // refusal fails almost at once.
            TimedProbe(false, elapsed, "local-listener name=$name port=$port status=failed elapsed=${elapsed}ms error=${err.javaClass.simpleName}: ${err.message.orEmpty()}")
        }
    }

    fun socksLocalListenerProofLine(): String {
        // Runs a new connect on every call; nothing is cached.
        return probeLocalTcp("socks", DataStore.socksPort).detail
    }

    fun serverRepeat(network: Network?, findings: MutableList<String>): String {
        if (network == null) return "server-repeat status=skipped reason=underlyingNetwork=none"
        val profile = SagerNet.currentProfile ?: return "server-repeat status=skipped reason=profile=none"
        val bean = profile.requireBean()
        // A non-blank final address wins over the server address, and a positive final port over
        // the server port, so the probe targets the final hop when one is set.
        val host = bean.finalAddress?.takeIf { it.isNotBlank() } ?: bean.serverAddress
        val port = bean.finalPort.takeIf { it > 0 } ?: bean.serverPort
        // The port can still be null here, so null, zero and negative ports all skip the probe.
        if (host.isNullOrBlank() || port == null || port <= 0) {
            return "server-repeat status=skipped reason=endpoint=empty"
        }
        // Three attempts run one after another on the given network, so the call can take up to
        // three probe durations.
        val results = (1..3).map { probeDirectTcp(network, host, port) }
        observeSeries("server", "vps", results, "layered-server-repeat")
        val line = summarizeTimed("server-repeat endpoint=$host:$port", results)
        val okResults = results.filter { it.ok }
        // Average covers successful attempts only, so it is null when all three fail. Example: 400
        // ms, 900 ms and one failure average to 650 ms, which is not above 650, so only the
        // failed-attempts finding fires.
        val avg = averageOrNull(okResults.map { it.elapsedMs })
        if (avg != null && avg > 650.0) {
            findings += "Direct TCP to VPS is slow: avg=${avg.toLong()}ms endpoint=$host:$port."
        }
        // Fewer than three successes means at least one attempt failed; a slow average and
        // failures can both be reported.
        if (results.count { it.ok } < 3) {
            findings += "Direct TCP to VPS has failed attempts: $line."
        }
        return line
    }
}
