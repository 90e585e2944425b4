/*
 * Keeps a size-capped, redacted text journal of diagnostic lines in the app's no-backup storage
 * and turns it into a single exportable report that also carries a live snapshot of settings,
 * cores and network state. record, recordException and recordBlock all end in one locked append of
 * a UTC-timestamped line. That append first moves the journal into a single ".1" backup once the
 * journal reaches 2 MiB. exportReport takes the same lock, reads the backup and then the current
 * journal, and runs analyzeJournal over their combined text to produce counters, watchdog latency
 * percentiles and numbered findings. It writes the redacted result to the cache directory. clear
 * deletes both journal files and the report, and resets the ready-report state.
 */
package io.nekohasekai.sagernet.utils

import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.core.FobosActiveCore
import io.nekohasekai.sagernet.bg.core.FobosCoreAdapterRegistry
import io.nekohasekai.sagernet.bg.core.FobosSingBoxConfigBuilder
import io.nekohasekai.sagernet.bg.core.FobosSingBoxRuntime
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosAdaptiveEngine
import io.nekohasekai.sagernet.database.FobosAppPlaybooks
import io.nekohasekai.sagernet.database.FobosBatteryGovernor
import io.nekohasekai.sagernet.database.FobosBestIpCdnBrain
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.database.FobosFallbackSensitiveRoutePolicy
import io.nekohasekai.sagernet.database.FobosQualityEngine
import io.nekohasekai.sagernet.database.FobosRapidRebalanceEngine
import io.nekohasekai.sagernet.database.FobosRouteBrain
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.database.FobosStreamingMediaProfile
import io.nekohasekai.sagernet.database.FobosTelegramSustainedDownloadProofGate
import io.nekohasekai.sagernet.database.FobosTelegramThroughputDropAnalyzer
import io.nekohasekai.sagernet.database.FobosTrustCenter
import io.nekohasekai.sagernet.ktx.app
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A process-wide singleton, so every caller shares the same journal files and the same lock.
 */
object FobosDiagnostics {

    /**
     * The journal and its one backup live in this folder under noBackupFilesDir, while the
     * exported report goes to cacheDir.
     */
    private const val DIR_NAME = "fobos-diagnostics"
    private const val LOG_NAME = "journal.log"
    private const val REPORT_NAME = "fobos-link-debug-report.txt"
    /**
     * 2 MiB, which is 2,097,152 bytes. The size is checked before each append, so the journal can
     * end up at most one line past this limit before it rotates.
     */
    private const val MAX_LOG_BYTES = 2L * 1024L * 1024L
    /**
     * Applies to the redacted message text only, so a full journal line can exceed it by the
     * timestamp, level and tag prefix. The same limit is applied again to warning lines in the
     * analysis.
     */
    private const val MAX_LINE_CHARS = 8_000
    /**
     * Shared by record, exportReport and clear, so that rotation, deletion and the export read
     * never interleave with an append.
     */
    private val lock = Any()

    /**
     * The line is built outside the lock and only the file work is locked. The level text matters
     * downstream: activeWarningLines keeps only lines containing " W/" or " E/", so warnings must
     * be recorded with level "W" or "E" to appear in the report.
     */
    fun record(level: String, tag: String, message: String) {
        val line = buildString {
            append(timestamp())
            append(' ')
            append(level)
            append('/')
            append(tag)
            append(": ")
            // Redaction runs before truncation, so the 8,000-character cut counts redacted text.
            // Line breaks inside message are not split here, so only the first physical line
            // carries the timestamp and tag.
            append(SensitiveDataRedactor.redact(message).take(MAX_LINE_CHARS))
            append('\n')
        }
        synchronized(lock) {
            // Any I/O failure is swallowed, so logging never throws into the caller. When that
            // happens the line is simply not written.
            runCatching {
                val file = journalFile()
                // Creates the diagnostics folder on first use, because appendText does not create
                // parent directories.
                file.parentFile?.mkdirs()
                // Rotation runs before the append, so once the limit is hit the new line starts
                // the fresh journal instead of growing the full one.
                rotateIfNeeded(file)
                file.appendText(line)
            }
        }
    }

    fun recordException(level: String, tag: String, throwable: Throwable) {
        // The formatted throwable goes through record as a single message, so it gets the same
        // redaction and truncation as any other entry.
        record(level, tag, CrashHandler.formatThrowable(throwable))
    }

    fun recordBlock(level: String, tag: String, message: String) {
        // Splits the text so that every physical line gets its own timestamp and tag prefix, which
        // lets the line-based counters in analyzeJournal match each line. An empty message still
        // writes one empty record. A trailing line break produces one extra empty record.
        message.lineSequence().ifEmpty { sequenceOf("") }.forEach { line ->
            record(level, tag, line)
        }
    }

    /**
     * Holds the lock for the whole export, so concurrent record calls wait until the report is
     * written. Unlike record, read and write failures here are not caught and reach the caller.
     */
    fun exportReport(): File = synchronized(lock) {
        app.cacheDir.mkdirs()
        val report = File(app.cacheDir, REPORT_NAME)
        prepareRuntimePreflightProbes()
        // The backup is read before the current journal, so the combined text and the printed
        // sections run oldest first.
        val previousJournal = previousJournalFile()
        val journal = journalFile()
        val previousText = if (previousJournal.exists()) previousJournal.readText() else ""
        val journalText = if (journal.exists()) journal.readText() else ""
        // Blank parts are dropped before joining, so a missing backup adds no leading empty line
        // to the text that analyzeJournal receives.
        val combinedJournalText = listOf(previousText, journalText)
            .filter { it.isNotBlank() }
            .joinToString("\n")
        val body = buildString {
            append(CrashHandler.buildReportHeader())
            appendLine("Runtime snapshot:")
            appendLine()
            appendLine(runtimeSnapshot())
            appendLine()
            appendLine("Diagnostic analysis:")
            appendLine()
            appendLine(analyzeJournal(combinedJournalText))
            appendLine()
            appendLine("Diagnostic journal:")
            appendLine()
            // The "no journal" notice depends only on the current journal. It therefore still
            // appears after a rotation, when the previous journal has content but the current one
            // is still empty.
            if (previousText.isNotBlank()) {
                appendLine("---- previous journal ----")
                appendLine(previousText)
            }
            if (journalText.isNotBlank()) {
                appendLine("---- current journal ----")
                appendLine(journalText)
            } else {
                appendLine("No diagnostic journal yet.")
            }
            // The crash log is read from noBackupFilesDir/crash and is appended only when that
            // file exists.
            val lastCrash = File(File(app.noBackupFilesDir, "crash"), "last_crash.log")
            if (lastCrash.exists()) {
                appendLine()
                appendLine("---- last crash ----")
                appendLine(lastCrash.readText())
            }
        }
        // The whole body is redacted once more because the snapshot, the analysis text and the
        // crash log were never passed through record. Journal lines, which were redacted on write,
        // are redacted a second time here.
        report.writeText(SensitiveDataRedactor.redact(body))
        report
    }

    /**
     * Deletes under the lock, so a concurrent record cannot recreate the journal halfway through
     * the clear. Each delete runs on its own, so one failed delete does not stop the others.
     */
    fun clear() {
        synchronized(lock) {
            runCatching { journalFile().delete() }
            runCatching { previousJournalFile().delete() }
            runCatching { File(app.cacheDir, REPORT_NAME).delete() }
            FobosDiagnosticsReportState.clear()
        }
    }

    /**
     * Path of the live journal; it is recomputed on each call from app.noBackupFilesDir.
     */
    private fun journalFile(): File =
        File(File(app.noBackupFilesDir, DIR_NAME), LOG_NAME)

    /**
     * The single rotation backup, which is the journal name with ".1" appended. Only one
     * generation is kept.
     */
    private fun previousJournalFile(): File =
        File(File(app.noBackupFilesDir, DIR_NAME), "$LOG_NAME.1")

    /**
     * For example, a journal of 2,097,151 bytes is appended to, while one of 2,097,152 bytes is
     * renamed to the backup. Any older backup is deleted first, so that history is lost.
     */
    private fun rotateIfNeeded(file: File) {
        if (!file.exists() || file.length() < MAX_LOG_BYTES) return
        val previous = previousJournalFile()
        if (previous.exists()) previous.delete()
        file.renameTo(previous)
    }

    /**
     * The whole snapshot is built inside one runCatching. An exception from any single reporter
     * therefore replaces the entire section with one "Runtime snapshot failed" line naming the
     * exception class and message.
     */
    private fun runtimeSnapshot(): String {
        return runCatching {
            buildString {
                appendLine("---- device/app ----")
                // The package and version lines are fixed text written into the code, not values
                // read from the package manager at runtime.
                appendLine("package=com.fobos.link")
                appendLine("version=0.3.218 (1) androidCode=729 debug=false")
                appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
                appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine("abi primary=${Build.SUPPORTED_ABIS.firstOrNull().orEmpty()} installedVariant=${installedAbiVariant()}")
                appendLine("appStarted=${SagerNet.started}")
                appendLine("profiles selected=${DataStore.selectedProxy} current=${DataStore.currentProfile} started=${DataStore.startedProfile} group=${DataStore.selectedGroup}")
                appendLine("readyReport=${FobosDiagnosticsReportState.diagnosticSummary()}")
                appendLine()
                appendLine("---- raw active network ----")
                // This shows the platform's raw active network, while the next section shows the
                // network FobosNetworkPicker selects. The two sections let a reader compare them.
                appendLine(describeNetwork(SagerNet.connectivity.activeNetwork))
                appendLine()
                appendLine("---- selected underlying network ----")
                appendLine(FobosNetworkPicker.summary(FobosNetworkPicker.bestUnderlyingNetwork()))
                appendLine()
                appendLine("---- critical settings ----")
                appendLine("serviceMode=${DataStore.serviceMode}")
                appendLine(FobosCoreAdapterRegistry.diagnosticSummary())
                appendLine("coreRuntime=${FobosCoreRuntimeStore.describeEffectiveRuntime()}")
                appendLine(FobosSingBoxRuntime.diagnosticSummary(SagerNet.currentProfile))
                appendLine(FobosSingBoxConfigBuilder.diagnosticSummary())
                // Each setting prints a readable label followed by the raw integer, so values
                // unknown to the label mapping still show their stored number.
                appendLine("routeMode=${routeModeLabel(DataStore.routeMode)}(${DataStore.routeMode})")
                appendLine("requestedTunImplementation=${tunLabel(DataStore.tunImplementation)}(${DataStore.tunImplementation}) actualTunImplementation=${tunRuntimeLabel(FobosVpnSessionStore.effectiveActualTunImplementation())}")
                appendLine("vpnSession=${FobosVpnSessionStore.describeEffectiveSession()}")
                appendLine("mtu=${DataStore.mtu} speedInterval=${DataStore.speedInterval} wakeLock=${DataStore.acquireWakeLock}")
                appendLine("connectionTestURL=${DataStore.connectionTestURL}")
                appendLine("dns remote=${DataStore.remoteDns} direct=${DataStore.directDns} bootstrap=${DataStore.bootstrapDns}")
                // Apart from resolvedRuntimeDns, which is read live, every value on this line is
                // fixed text in the code.
                appendLine("deployment remoteDns=tcp://1.1.1.1 directDns=tcp://1.1.1.1 fallbackDns=tcp://1.1.1.1 resolvedRuntimeDns=${FobosDeployment.currentProfileRuntimeDns()} diagnosticVpsDns= naiveHostSet=false naivePort=443 naiveConcurrency=16 tunnelTimeout=900 idleTimeout=300 noPostQuantum=true")
                appendLine(FobosStreamingMediaProfile.diagnostics())
                appendLine(FobosTelegramSustainedDownloadProofGate.diagnostics())
                appendLine(FobosTelegramThroughputDropAnalyzer.diagnostics())
                appendLine(FobosRapidRebalanceEngine.diagnostics())
                appendLine("dnsFlags routing=${DataStore.enableDnsRouting} fakeDns=${DataStore.enableFakeDns} hijack=${DataStore.hijackDns} requireInbound=${DataStore.requireDnsInbound}")
                appendLine("dnsLocal direct=${DataStore.useLocalDnsAsDirectDns} bootstrap=${DataStore.useLocalDnsAsBootstrapDns}")
                // For hosts, only whether the text is blank is reported, so the hosts content
                // itself never enters the report.
                appendLine("dnsStrategy remote=${DataStore.remoteDnsQueryStrategy} direct=${DataStore.directDnsQueryStrategy} hostsBlank=${DataStore.hosts.isBlank()}")
                appendLine("domainStrategy routing=${DataStore.domainStrategy} outbound=${DataStore.outboundDomainStrategy} direct=${DataStore.outboundDomainStrategyForDirect} server=${DataStore.outboundDomainStrategyForServer} naiveChain=UseIPv4")
                appendLine("vpnFlags ipv6=${DataStore.enableVPNInterfaceIPv6Address} bypassLan=${DataStore.bypassLan} proxyApps=${DataStore.proxyApps} bypassMode=${DataStore.bypass} russianAppBypass=${DataStore.fobosRussianAppBypass} allowBypass=${DataStore.allowAppsBypassVpn} metered=${DataStore.meteredNetwork}")
                appendLine("smartDirect ru=${DataStore.fobosDirectRuServices} banks=${DataStore.fobosDirectBanks} marketplaces=${DataStore.fobosDirectMarketplaces} media=${DataStore.fobosDirectMedia} domains=${FobosRoutingDefaults.directDomains.size} ips=${FobosRoutingDefaults.directIps.size} apps=${FobosRoutingDefaults.builtInDirectAppPackages.size}")
                appendLine("slowPath sniffing=${DataStore.trafficSniffing} destinationOverride=${DataStore.destinationOverride} appStats=${DataStore.appTrafficStatistics} profileStats=${DataStore.profileTrafficStatistics} pcap=${DataStore.enablePcap} debug=${DataStore.enableDebug} logLevel=${DataStore.logLevel}")
                appendLine("legacyInbounds requireHttp=${DataStore.requireHttp} appendHttpProxy=${DataStore.appendHttpProxy} requireTransproxy=${DataStore.requireTransproxy} allowAccess=${DataStore.allowAccess}")
                appendLine("fragment enabled=${DataStore.enableFragment} direct=${DataStore.enableFragmentForDirect} method=${DataStore.fragmentMethod} interruptReused=${DataStore.interruptReusedConnections}")
                // The tokens useSingBoxRuntime=, qualityRuntime=, bestIpRuntime= and
                // fobos04Experimental= match counters in analyzeJournal. Those counters only rise
                // when this wording also appears in the journal.
                appendLine("experimentalFlagsBlank=${DataStore.experimentalFlags.isBlank()} fobos04Experimental=${DataStore.fobos04ExperimentalEnabled} fobosSingBoxExperimental=${DataStore.fobosSingBoxExperimentalEnabled} useSingBoxRuntime=${DataStore.fobosUseSingBoxRuntimeEnabled} singBoxRuntimeProfileId=${DataStore.fobosSingBoxRuntimeProfileId} qualitySetting=${DataStore.fobosQualityEngine} qualityRuntime=${DataStore.fobosQualityEngineRuntimeEnabled} bestIpSetting=${DataStore.fobosBestIpCdnBrain} bestIpRuntime=${DataStore.fobosBestIpCdnBrainRuntimeEnabled}")
                appendLine()
                appendLine("---- adaptive self-check ----")
                appendLine(FobosAdaptiveEngine.selfCheckReport())
                appendLine()
                appendLine("---- battery governor ----")
                appendLine(FobosBatteryGovernor.diagnostics())
                appendLine()
                appendLine("---- app playbooks ----")
                appendLine(FobosAppPlaybooks.diagnostics())
                appendLine()
                appendLine("---- route brain runtime ----")
                appendLine(FobosRouteBrain.diagnostics())
                appendLine()
                appendLine("---- quality engine ----")
                appendLine(FobosQualityEngine.diagnostics())
                appendLine()
                appendLine("---- best-ip cdn brain ----")
                appendLine(FobosBestIpCdnBrain.diagnostics())
                appendLine()
                appendLine("---- fallback-sensitive route policy ----")
                appendLine(FobosFallbackSensitiveRoutePolicy.diagnostics())
                appendLine()
                appendLine("---- leak and fingerprint surface ----")
                appendLine(FobosLeakFingerprintSurface.diagnostics())
                appendLine()
                appendLine("---- trust center ----")
                appendLine(FobosTrustCenter.diagnostics())
            }.trim()
        }.getOrElse { e ->
            "Runtime snapshot failed: ${e.javaClass.simpleName}: ${e.message.orEmpty()}"
        }
    }

    /**
     * Runs in a fixed order: it scopes the lines, collects the warnings, counts the patterns,
     * derives findings from the counts and from the latency percentiles, and prints four sections.
     * Each finding rule looks only at counts being zero or above zero. It never compares how large
     * the counts are.
     */
    private fun analyzeJournal(journal: String): String {
        if (journal.isBlank()) return "No diagnostic journal available for analysis."
        // Blank lines are removed and probe blocks that belong to another app version are dropped
        // before any counting, so the counters below ignore those lines.
        val lines = currentVersionScopedLines(journal.lineSequence().filter { it.isNotBlank() }.toList())
        // Only the last 30 warning or error lines are kept, which are the newest because the
        // journal is in oldest-first order.
        val warningLines = activeWarningLines(lines).takeLast(30)
        // A linkedMapOf keeps insertion order, so the report prints counters in this declared
        // order. Matching on the needle ignores case, but the extra predicates use case-sensitive
        // contains unless they pass true. A summed counter counts one line twice when it matches
        // both needles.
        val counters = linkedMapOf(
            "native_naive_exit" to lines.countContains("libnaive unexpectedly exits"),
            "native_naive_restart" to lines.countContains("restart process") { it.contains("libnaive", true) },
            "native_naive_warmup_ok" to lines.countContains("FOBOS Watchdog warmup ok after native-naive-restart"),
            "native_naive_warmup_failed" to lines.countContains("FOBOS Watchdog warmup failed after native-naive-restart"),
            "android_dns_poisoned" to lines.countContains("poisoned-loopback") +
                lines.countContains("Android DNS poisoning observed"),
            "dns_rejected_poisoned" to lines.countContains("rejected poisoned protected answer"),
            "remote_dns_eof" to lines.countContains("remote dns") { it.contains("EOFException") },
            "remote_dns_failed" to lines.countContains("remote dns") { it.contains("status=failed") } +
                lines.countContains("FOBOS DNS remote TCP failed"),
            "direct_runtime_dns_blocked" to lines.countContains("Direct runtime DNS is blocked or unstable"),
            "tunneled_runtime_dns_failed" to lines.countContains("Tunneled runtime DNS failed") +
                lines.countContains("no tunneled runtime DNS answer"),
            "remote_dns_cache_fallback" to lines.countContains("using stale cache"),
            "protected_dns_fail_closed" to lines.countContains("protected remote unavailable; failed closed"),
            "direct_dns_lookup_failed" to lines.countContains("FOBOS DNS lookup failed"),
            "direct_dns_lookup_slow" to lines.countContains("FOBOS DNS lookup slow"),
            "direct_dns_fallback_failed" to lines.countContains("FOBOS DNS fallback failed"),
            "direct_dns_fallback_timeout" to lines.countContains("FOBOS DNS fallback failed") { it.contains("TimeoutException", true) || it.contains("timed out", true) },
            "direct_dns_stale_cache" to lines.countContains("using stale Android cache"),
            "direct_dns_circuit_opened" to lines.countContains("FOBOS DNS direct circuit opened"),
            "direct_dns_circuit_cache_hit" to lines.countContains("FOBOS DNS direct circuit cache hit"),
            "direct_dns_circuit_bounded_fallback" to lines.countContains("FOBOS DNS direct circuit open; bounded fallback only"),
            "direct_dns_circuit_empty" to lines.countContains("FOBOS DNS direct circuit empty"),
            "rustore_dns_issue" to lines.countContains("rustore.ru") { it.contains("FOBOS DNS lookup failed", true) || it.contains("FOBOS DNS lookup slow", true) || it.contains("FOBOS DNS fallback failed", true) },
            "watchdog_ok" to lines.countContains("FOBOS Watchdog server probe ok") +
                lines.countContains("FOBOS Watchdog path ok"),
            "watchdog_failure" to lines.countContains("FOBOS Watchdog server probe failure") +
                lines.countContains("FOBOS Watchdog path failure"),
            "watchdog_server_only_ignored" to lines.countContains("FOBOS Watchdog server-only degradation ignored"),
            "watchdog_tunnel_slow" to lines.countContains("FOBOS Watchdog path failure") { it.contains("tunnelSlow=true") },
            "watchdog_deferred_no_network" to lines.countContains("FOBOS Watchdog deferred"),
            "watchdog_failure_no_network" to lines.countContains("FOBOS Watchdog path failure") { it.contains("underlyingNetwork=none") },
            "vpn_established" to lines.countContains("FOBOS Link VPN established"),
            "vpn_requested_system_actual_gvisor" to lines.countContains("FOBOS Link VPN established") {
                // Both checks are case-sensitive. So a line counts only when it has the exact
                // uppercase values GVISOR as the actual TUN and SYSTEM as the requested TUN.
                it.contains("actualTun=GVISOR") && it.contains("requestedTun=SYSTEM")
            },
            "vpn_session_snapshot" to lines.countContains("vpnSession="),
            "vpn_self_excluded" to lines.countContains("excludeSelfFromVpn=true"),
            "fobos04_experimental_enabled" to lines.countContains("fobos04Experimental=true"),
            "use_sing_box_runtime_enabled" to lines.countContains("useSingBoxRuntime=true"),
            "sing_box_experimental_requested" to lines.countContains("coreAdapter requested=sing-box"),
            "sing_box_runtime_active" to lines.countContains("coreAdapter requested=sing-box actual=sing-box"),
            "sing_box_runtime_packaged" to lines.countContains("singBoxRuntimeAvailable=true"),
            "sing_box_version_check_pass" to lines.countContains("versionCheck=pass"),
            "sing_box_config_check_pass" to lines.countContains("singBoxConfigCheck=pass"),
            "sing_box_config_check_fail" to lines.countContains("singBoxConfigCheck=fail"),
            "sing_box_config_check_unavailable" to lines.countContains("singBoxConfigCheck=unavailable"),
            "quality_runtime_enabled" to lines.countContains("qualityRuntime=true"),
            "best_ip_runtime_enabled" to lines.countContains("bestIpRuntime=true"),
            "watchdog_tunnel_restart" to lines.countContains("FOBOS Watchdog restarting VPN"),
            "watchdog_soft_heal_warmup_failed" to lines.countContains("FOBOS Watchdog warmup failed after watchdog-soft-heal"),
            "route_brain_soft_heal" to lines.countContains("FOBOS Route Brain soft-heal issued"),
            "route_brain_hard_restart" to lines.countContains("FOBOS Route Brain hard-restart issued"),
            "network_available" to lines.countContains("network callback available"),
            "network_lost" to lines.countContains("network callback lost"),
            "network_capabilities" to lines.countContains("network callback capabilities"),
            "legacy_deep_probe_runs" to lines.countContains("FOBOS DeepProbe started"),
            "layered_probe_runs" to lines.countContains("FOBOS LayeredProbe started"),
            "layered_probe_service_stopped" to lines.countContains("tunnel probes skipped: VPN service is not running") +
                lines.countContains("VPN service is not running; tunnel layers were skipped"),
            "layered_cdn_candidate_variance" to lines.countContains("Fallback DNS returns many CDN candidates"),
            "layered_burst_payload_failures" to lines.countContains("Burst payload failures"),
            "layered_domain_payload_failures" to lines.countContains("Domain payload failures"),
            "fallback_sensitive_route_variance" to lines.countContains("Fallback-sensitive route variance"),
            "fallback_sensitive_pinned_answer" to lines.countContains("fallback-sensitive pinned answer selected"),
        )
        // Every finding is a fixed sentence chosen by whether counters are zero or above zero. The
        // list is made mutable afterwards so that summarizeWatchdogLatencies can append its
        // threshold findings at the end.
        val generatedFindings = buildList {
            if (counters.getValue("native_naive_exit") > 0) {
                val restartCount = counters.getValue("native_naive_restart")
                val warmupOk = counters.getValue("native_naive_warmup_ok")
                val warmupFailed = counters.getValue("native_naive_warmup_failed")
                // For example, exits=1, restarts=1 and warmupFailed=0 gives the auto-restarted
                // sentence. Restarts=0, or any failed warmup, gives the plain exit sentence with
                // those counts.
                add(
                    if (restartCount > 0 && warmupFailed == 0) {
                        "Naive native process exited and auto-restarted during the captured journal; warmupOk=$warmupOk."
                    } else {
                        "Naive native process exited during the captured journal; restarts=$restartCount warmupFailed=$warmupFailed."
                    }
                )
            }
            if (counters.getValue("android_dns_poisoned") > 0) {
                add("Android/carrier DNS poisoning was observed; protected domains must use tunneled runtime DNS and fail closed.")
            }
            // This check searches the raw combined journal rather than the scoped lines, so text
            // inside dropped probe blocks can still trigger it.
            if (journal.contains("abi primary=arm64-v8a installedVariant=armeabi-v7a")) {
                add("32-bit APK is installed on an arm64 device; install the arm64-v8a build before judging native-core speed.")
            }
            // Fires only when remote DNS failures and at least one successful "socks connect" line
            // both appear in the scoped lines.
            if (counters.getValue("remote_dns_failed") > 0 &&
                lines.countContains("socks connect") { it.contains("status=ok") } > 0
            ) {
                add("Remote DNS probes had failures while SOCKS connects succeeded; separate DNS instability from tunnel availability.")
            }
            if (counters.getValue("direct_runtime_dns_blocked") > 0) {
                add("Direct TCP/53 to runtime DNS is blocked or unstable on this network; DNS must stay inside the tunnel.")
            }
            if (counters.getValue("tunneled_runtime_dns_failed") > 0) {
                add("Tunneled runtime DNS failed for protected domains; check resolver path before judging the tunnel core.")
            }
            if (counters.getValue("remote_dns_cache_fallback") > 0) {
                add("Remote DNS had transient failures, but the app served cached tunnel DNS answers instead of falling back to Android DNS.")
            }
            if (counters.getValue("protected_dns_fail_closed") > 0) {
                add("Protected-domain DNS failed closed because tunnel DNS was unavailable and no valid cache existed.")
            }
            if (counters.getValue("direct_dns_lookup_failed") > 0 ||
                counters.getValue("direct_dns_fallback_failed") > 0
            ) {
                add("Direct Android DNS had failures; if these are direct/RU domains, long resolver stalls can freeze affected apps without bounded fallback.")
            }
            if (counters.getValue("direct_dns_fallback_timeout") > 0) {
                add("Direct Android DNS fallback timed out; bounded fallback/cache is required so local DNS does not block the tunnel thread.")
            }
            if (counters.getValue("direct_dns_stale_cache") > 0) {
                add("Direct Android DNS served stale local cache during resolver failure; this avoids long stalls but may need a fresh lookup after network changes.")
            }
            if (counters.getValue("direct_dns_circuit_opened") > 0) {
                add("Direct Android DNS circuit breaker opened for repeated resolver failures; affected direct domains should use cache or bounded fallback instead of blocking.")
            }
            if (counters.getValue("direct_dns_circuit_cache_hit") > 0) {
                add("Direct Android DNS circuit served cached answers while resolver cooldown was active.")
            }
            if (counters.getValue("rustore_dns_issue") > 0) {
                add("RuStore-related direct DNS lookups were slow or failed; keep them on Smart Direct, but do not let local resolver fallback block globally.")
            }
            // Either count being zero suppresses this finding. A journal with no runtime request,
            // or with at least one passing config check, produces nothing here.
            if (counters.getValue("use_sing_box_runtime_enabled") > 0 &&
                counters.getValue("sing_box_config_check_pass") == 0
            ) {
                add("useSingBoxRuntime was requested, but sing-box config check did not pass; runtime must stay on SagerNet fallback.")
            }
            if (counters.getValue("sing_box_runtime_packaged") > 0 &&
                counters.getValue("sing_box_version_check_pass") == 0
            ) {
                add("sing-box runtime is packaged, but version check did not pass; do not enable runtime launch.")
            }
            if (counters.getValue("sing_box_config_check_fail") > 0) {
                add("sing-box preview config check failed; do not enable sing-box runtime until the generated config validates.")
            }
            if (counters.getValue("sing_box_config_check_unavailable") > 0) {
                add("sing-box config check could not run because no safely packaged sing-box runtime is available.")
            }
            if (counters.getValue("network_lost") > 0) {
                add("Network changed or was lost during the captured journal; compare stalls around these timestamps.")
            }
            if (counters.getValue("watchdog_deferred_no_network") > 0) {
                add("The watchdog saw no Android underlying network and deferred restart instead of cycling the tunnel.")
            }
            if (counters.getValue("watchdog_failure_no_network") > 0) {
                add("This build counted missing Android underlying network as a tunnel failure; update to the no-network-defer build.")
            }
            if (counters.getValue("vpn_requested_system_actual_gvisor") > 0) {
                add("VPN preference requested SYSTEM TUN, but the actual session used GVISOR because the active profile needs an external native outbound; diagnose actualTun, not only requestedTun.")
            }
            if (counters.getValue("vpn_self_excluded") > 0) {
                add("The app process was excluded from the Android VPN so native Naive transport can reach the server; browser/app traffic still depends on user-app TUN routing.")
            }
            if (counters.getValue("fobos04_experimental_enabled") > 0 ||
                counters.getValue("quality_runtime_enabled") > 0 ||
                counters.getValue("best_ip_runtime_enabled") > 0
            ) {
                add("One or more 0.4 experimental runtime paths were enabled in the captured report; keep fobos04Experimental=false while stabilizing the 0.3.x baseline.")
            }
            // FobosActiveCore.isSingBox is read live at export time rather than from the journal.
            // This finding therefore describes the build that writes the report, and it replaces
            // the requested-but-inactive check below.
            if (FobosActiveCore.isSingBox) {
                add("Single sing-box core build (cutover): libbox owns the TUN; welletor is removed and there is no SagerNet fallback. Judge the tunnel by the sing-box/libbox path only.")
            } else if (counters.getValue("sing_box_experimental_requested") > 0 &&
                counters.getValue("sing_box_runtime_active") == 0
            ) {
                add("sing-box experimental flag was requested, but the packaged runtime is not active; current SagerNet/welletor remains the active core.")
            }
            if (counters.getValue("watchdog_tunnel_restart") > 0) {
                add("The end-to-end watchdog restarted the VPN after repeated tunnel-path failures.")
            }
            if (counters.getValue("watchdog_soft_heal_warmup_failed") > 0) {
                add("Watchdog soft-heal warmup failed once; check whether all keepalive targets failed or a single endpoint produced a false negative.")
            }
            if (counters.getValue("watchdog_server_only_ignored") > 0) {
                add("Direct server probes failed while the local tunnel stayed healthy; this build ignores server-only probe noise instead of churning the core.")
            }
            if (counters.getValue("watchdog_tunnel_slow") > 0) {
                add("The watchdog observed slow successful tunnel probes; this points to an in-tunnel stall, not a dead server port.")
            }
            if (counters.getValue("layered_probe_service_stopped") > 0) {
                add("LayeredProbe was captured while the VPN service was stopped; tunnel, TLS and payload layers were intentionally skipped.")
            }
            if (counters.getValue("layered_cdn_candidate_variance") > 0) {
                add("LayeredProbe found CDN answer variance; stalls can be endpoint-selection related even when the tunnel is healthy.")
            }
            if (counters.getValue("layered_burst_payload_failures") > 0) {
                add("LayeredProbe found burst payload failures; compare these hosts before changing global tunnel settings.")
            }
            if (counters.getValue("fallback_sensitive_route_variance") > 0 ||
                counters.getValue("fallback_sensitive_pinned_answer") > 0
            ) {
                add("Fallback-sensitive host variance was handled locally with a pinned healthy fallback-IP path; keep the global tunnel unchanged.")
            }
            if (counters.getValue("layered_domain_payload_failures") > 0) {
                add("LayeredProbe found domain payload failures with possible fallback-IP recovery; prefer protected DNS/fallback path fixes over core restarts.")
            }
            // Lists at most the first 8 slow probes, in journal order. The list comes from
            // extractSlowPayloads, which keeps only results of 4,000 ms or more.
            extractSlowPayloads(lines).takeIf { it.isNotEmpty() }?.let {
                add("Slow payload probes: ${it.take(8).joinToString("; ")}")
            }
        }.toMutableList()
        // Called after the findings above are built, so any latency findings it adds come last in
        // the numbered list.
        val watchdogLatencySummary = summarizeWatchdogLatencies(lines, generatedFindings)
        return buildString {
            appendLine("---- counters ----")
            counters.forEach { (key, value) -> appendLine("$key=$value") }
            appendLine()
            appendLine("---- watchdog latency ----")
            appendLine(watchdogLatencySummary)
            appendLine()
            appendLine("---- generated findings ----")
            if (generatedFindings.isEmpty()) {
                appendLine("No critical journal pattern detected.")
            } else {
                // Identical finding sentences are merged before numbering, so the numbers run from
                // 1 without gaps.
                generatedFindings.distinct().forEachIndexed { index, item ->
                    appendLine("${index + 1}. $item")
                }
            }
            appendLine()
            appendLine("---- last warnings/errors ----")
            if (warningLines.isEmpty()) {
                appendLine("No warnings/errors captured.")
            } else {
                // Warning lines are cut to 8,000 characters again because a stored line can exceed
                // that length by its prefix.
                warningLines.forEach { appendLine(it.take(MAX_LINE_CHARS)) }
            }
        }.trim()
    }

    /**
     * Keeps every line outside LayeredProbe blocks. A block runs from a "FobosLayeredProbe: ...
     * started" line to a "finished" line. It is kept whole if it has no "app=com.fobos.link
     * version=" line, or if that line names the current version. Otherwise the block is dropped,
     * including its start and finish lines.
     */
    private fun currentVersionScopedLines(lines: List<String>): List<String> {
        val filtered = mutableListOf<String>()
        var probeBlock = mutableListOf<String>()
        var inProbeBlock = false
        var blockHasAppVersion = false
        var blockMatchesCurrentVersion = false

        // Does nothing outside a block. When a block is emitted or dropped, all block flags are
        // reset so that the next block starts clean.
        fun flushProbeBlock() {
            if (!inProbeBlock) return
            if (!blockHasAppVersion || blockMatchesCurrentVersion) {
                filtered.addAll(probeBlock)
            }
            probeBlock.clear()
            inProbeBlock = false
            blockHasAppVersion = false
            blockMatchesCurrentVersion = false
        }

        lines.forEach { line ->
            if (line.contains("/FobosLayeredProbe:") && line.contains("FOBOS LayeredProbe started")) {
                flushProbeBlock()
                inProbeBlock = true
                probeBlock.add(line)
                return@forEach
            }
            if (inProbeBlock) {
                probeBlock.add(line)
                if (line.contains("app=com.fobos.link version=")) {
                    blockHasAppVersion = true
                    // Only the exact "version=0.3.218(1)" text counts as a match. A block whose
                    // version line names anything else stays marked as having a version without
                    // matching, and it is dropped.
                    if (line.contains("version=0.3.218(1)")) {
                        blockMatchesCurrentVersion = true
                    }
                }
                // The finished line is added before the flush, so kept blocks include their
                // closing line.
                if (line.contains("FOBOS LayeredProbe finished")) {
                    flushProbeBlock()
                }
                return@forEach
            }
            filtered.add(line)
        }
        // A block still open when the journal ends, such as a probe that never finished, is
        // settled by the same keep-or-drop rule.
        flushProbeBlock()
        return filtered
    }

    /**
     * scopeStart is the index of the last "config audit passed" line, or -1 when there is none.
     * Audit warnings before that pass are treated as resolved and dropped, while every other W or
     * E line is kept. With -1, nothing is dropped.
     */
    private fun activeWarningLines(lines: List<String>): List<String> {
        val scopeStart = lines.indexOfLast { it.contains("I/FobosConfigAuditor: FOBOS config audit passed") }
        return lines.mapIndexedNotNull { index, line ->
            if (!line.contains(" W/") && !line.contains(" E/")) return@mapIndexedNotNull null
            if (index < scopeStart && line.contains("W/FobosConfigAuditor: FOBOS config audit:")) {
                return@mapIndexedNotNull null
            }
            line
        }
    }

    /**
     * A case-insensitive count of lines containing needle.
     */
    private fun List<String>.countContains(needle: String): Int =
        count { it.contains(needle, ignoreCase = true) }

    /**
     * A line counts only when it contains needle, ignoring case, and extra also returns true for
     * it.
     */
    private fun List<String>.countContains(needle: String, extra: (String) -> Boolean): Int =
        count { it.contains(needle, ignoreCase = true) && extra(it) }

    /**
     * Keeps only "tls-get" or "payload group" lines whose total is at least 4,000 ms. The .* is
     * greedy, so the last "total=" on a line wins. For example, "host=a.example ... total=5210ms"
     * yields "a.example total=5210ms", while total=3999ms is dropped.
     */
    private fun extractSlowPayloads(lines: List<String>): List<String> {
        val regex = Regex("""host=([^\s]+).*total=(\d+)ms""")
        return lines.mapNotNull { line ->
            if (!line.contains("tls-get") && !line.contains("payload group")) return@mapNotNull null
            val match = regex.find(line) ?: return@mapNotNull null
            val host = match.groupValues[1]
            val total = match.groupValues[2].toLongOrNull() ?: return@mapNotNull null
            if (total < 4_000) return@mapNotNull null
            "$host total=${total}ms"
        }
    }

    /**
     * Reads server, tunnel and TLS timings from both "path ok" and "path failure" watchdog lines.
     * Each line adds to a list only for the fields it actually contains. The word boundary in the
     * TLS pattern keeps longer keys ending in "tls=" from matching.
     */
    private fun summarizeWatchdogLatencies(lines: List<String>, generatedFindings: MutableList<String>): String {
        val serverRegex = Regex("server=elapsed=(\\d+)ms")
        val tunnelRegex = Regex("tunnel=elapsed=(\\d+)ms")
        val tlsRegex = Regex("\\btls=(\\d+)ms")
        val serverValues = mutableListOf<Long>()
        val tunnelValues = mutableListOf<Long>()
        val tlsValues = mutableListOf<Long>()

        lines
            .filter { it.contains("FOBOS Watchdog path") }
            .forEach { line ->
                serverRegex.find(line)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let(serverValues::add)
                tunnelRegex.find(line)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let(tunnelValues::add)
                tlsRegex.find(line)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let(tlsValues::add)
            }

        val serverStats = latencyStats(serverValues)
        val tunnelStats = latencyStats(tunnelValues)
        val tlsStats = latencyStats(tlsValues)

        // The findings thresholds are p90 of 1,500 ms for tunnel, 900 ms for TLS and 1,000 ms for
        // server. A category with no samples adds no finding.
        if (tunnelStats != null && tunnelStats.p90 >= 1_500) {
            generatedFindings.add("Watchdog tunnel latency p90=${tunnelStats.p90}ms; the active local SOCKS/Naive path is intermittently stalling.")
        }
        if (tlsStats != null && tlsStats.p90 >= 900) {
            generatedFindings.add("Watchdog TLS handshake p90=${tlsStats.p90}ms; stale upstream HTTPS/H2 connections or server-side congestion are likely.")
        }
        if (serverStats != null && serverStats.p90 >= 1_000) {
            generatedFindings.add("Direct server TCP p90=${serverStats.p90}ms; the VPS/provider path has intermittent connect stalls.")
        }

        return buildString {
            appendLine(latencyLine("server", serverStats))
            appendLine(latencyLine("tunnel", tunnelStats))
            appendLine(latencyLine("tls", tlsStats))
        }.trim()
    }

    /**
     * Returns null for an empty list, and latencyLine then prints "no-samples" in place of
     * numbers.
     */
    private fun latencyStats(values: List<Long>): LatencyStats? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        return LatencyStats(
            count = sorted.size,
            min = sorted.first(),
            p50 = percentile(sorted, 50),
            p90 = percentile(sorted, 90),
            max = sorted.last(),
        )
    }

    /**
     * Uses floor-rank selection without interpolation. With 5 samples, p90 uses index
     * (4*90)/100.0=3.6, truncated to 3, the fourth smallest, and p50 uses index 2. With a single
     * sample, every percentile is that sample.
     */
    private fun percentile(sorted: List<Long>, percentile: Int): Long {
        val index = (((sorted.size - 1) * percentile) / 100.0).toInt().coerceIn(sorted.indices)
        return sorted[index]
    }

    /**
     * For example, "tunnel count=12 min=80ms p50=140ms p90=1620ms max=3100ms".
     */
    private fun latencyLine(label: String, stats: LatencyStats?): String {
        if (stats == null) return "$label=no-samples"
        return "$label count=${stats.count} min=${stats.min}ms p50=${stats.p50}ms p90=${stats.p90}ms max=${stats.max}ms"
    }

    private fun prepareRuntimePreflightProbes() {
    }

    /**
     * Reports arm64-v8a if the device lists it anywhere among its ABIs and the app runs as a
     * 64-bit process. Otherwise it reports the first ABI of the process's bitness, or empty text
     * when that list is empty.
     */
    private fun installedAbiVariant(): String =
        if (android.os.Process.is64Bit() && Build.SUPPORTED_ABIS.firstOrNull { it == "arm64-v8a" } != null) {
            "arm64-v8a"
        } else {
            (if (android.os.Process.is64Bit()) Build.SUPPORTED_ABIS else Build.SUPPORTED_32_BIT_ABIS).firstOrNull().orEmpty()
        }

    /**
     * One summary per latency category, with every value in milliseconds.
     */
    private data class LatencyStats(
        val count: Int,
        val min: Long,
        val p50: Long,
        val p90: Long,
        val max: Long,
    )

    /**
     * getNetworkCapabilities can return null, for example when the network is already gone. In
     * that case transports print "unknown", every capability prints false and both bandwidths
     * print 0.
     */
    private fun describeNetwork(network: Network?): String {
        if (network == null) return "activeNetwork=none"
        val caps = SagerNet.connectivity.getNetworkCapabilities(network)
        return buildString {
            appendLine("activeNetwork=$network")
            appendLine("transports=${transportSummary(caps)}")
            appendLine(
                "capabilities validated=${caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_VALIDATED)} " +
                    "internet=${caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_INTERNET)} " +
                    "notVpn=${caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)} " +
                    "notMetered=${caps.hasCapabilityCompat(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)}"
            )
            // Uses append rather than appendLine, so the block ends without a trailing line break.
            append(
                "bandwidth down=${caps?.linkDownstreamBandwidthKbps ?: 0}kbps " +
                    "up=${caps?.linkUpstreamBandwidthKbps ?: 0}kbps"
            )
        }.trim()
    }

    /**
     * Lists every transport that is present, joined with "+", so a VPN over Wi-Fi prints
     * "wifi+vpn". A network with none of these five transports prints "unknown".
     */
    private fun transportSummary(caps: NetworkCapabilities?): String {
        if (caps == null) return "unknown"
        val out = mutableListOf<String>()
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) out += "wifi"
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) out += "cellular"
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) out += "ethernet"
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) out += "bluetooth"
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) out += "vpn"
        return out.ifEmpty { listOf("unknown") }.joinToString("+")
    }

    /**
     * A null receiver, meaning no capabilities, reads as false rather than throwing.
     */
    private fun NetworkCapabilities?.hasCapabilityCompat(capability: Int): Boolean =
        this?.hasCapability(capability) == true

    /**
     * Maps 0, 1 and 2 to RULE, GLOBAL and DIRECT; any other stored value prints UNKNOWN next to
     * its raw number.
     */
    private fun routeModeLabel(routeMode: Int): String = when (routeMode) {
        0 -> "RULE"
        1 -> "GLOBAL"
        2 -> "DIRECT"
        else -> "UNKNOWN"
    }

    private fun tunLabel(tunImplementation: Int): String = when (tunImplementation) {
        Key.TUN_IMPLEMENTATION_GVISOR -> "GVISOR"
        Key.TUN_IMPLEMENTATION_SYSTEM -> "SYSTEM"
        else -> "UNKNOWN"
    }

    /**
     * A null value means no VPN session has reported its actual TUN yet, and that prints as
     * not-established.
     */
    private fun tunRuntimeLabel(tunImplementation: Int?): String = when (tunImplementation) {
        null -> "UNKNOWN(not-established)"
        else -> "${tunLabel(tunImplementation)}($tunImplementation)"
    }

    /**
     * SimpleDateFormat is not thread-safe, and record calls this outside the lock, so each call
     * builds its own instance. The zone is fixed at UTC so that lines written across device
     * time-zone changes still sort and compare consistently.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
}
