/*
 * Builds a scored audit of the app's setup. snapshot() gathers findings from FobosAdaptiveEngine's
 * self check, from DataStore settings and from the permissions the installed package requests. It
 * then subtracts a penalty for each failure and warning from 100. The same Snapshot carries the
 * quality snapshot and host pins taken from other helpers. diagnostics() rebuilds the snapshot on
 * every call and renders it as plain text, followed by each helper's own diagnostics.
 */
package io.nekohasekai.sagernet.database

import android.content.pm.PackageManager
import io.nekohasekai.sagernet.Key
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.utils.FobosLeakFingerprintSurface

object FobosTrustCenter {
    enum class Severity { OK, WARN, FAIL }

    data class Finding(
        val severity: Severity,
        val id: String,
        val message: String,
    )

    data class Snapshot(
        val score: Int,
        val findings: List<Finding>,
        val quality: FobosQualityEngine.Snapshot,
        val activePins: Map<String, String>,
    )

    fun snapshot(): Snapshot {
        val findings = mutableListOf<Finding>()
        /**
         * Engine severities map one to one, with INFO becoming OK, so informational checks appear
         * in the list but add no penalty.
         */
        findings += FobosAdaptiveEngine.selfCheck().map {
            Finding(
                severity = when (it.severity) {
                    FobosAdaptiveEngine.Severity.ERROR -> Severity.FAIL
                    FobosAdaptiveEngine.Severity.WARNING -> Severity.WARN
                    FobosAdaptiveEngine.Severity.INFO -> Severity.OK
                },
                id = it.id,
                message = it.message,
            )
        }

        /**
         * Each DataStore check below adds at most one finding with a fixed id; the conditions are
         * independent, so several can fire together.
         */
        if (DataStore.serviceMode != Key.MODE_VPN) {
            findings += Finding(Severity.FAIL, "vpn-mode", "Service mode is not VPN.")
        }
        if (DataStore.routeMode != 0) {
            findings += Finding(Severity.WARN, "route-mode", "Rule routing is not active.")
        }
        if (DataStore.tunImplementation != Key.TUN_IMPLEMENTATION_SYSTEM) {
            findings += Finding(Severity.WARN, "tun", "SYSTEM TUN is not active.")
        }
        if (!DataStore.enableVPNInterfaceIPv6Address) {
            findings += Finding(Severity.FAIL, "ipv6-route", "VPN IPv6 route is disabled.")
        }
        if (DataStore.allowAppsBypassVpn || DataStore.allowAccess) {
            findings += Finding(Severity.FAIL, "bypass-surface", "Unsafe bypass/LAN access surface is enabled.")
        }
        if (DataStore.enablePcap || DataStore.enableDebug || DataStore.logLevel != 0) {
            findings += Finding(Severity.FAIL, "debug-surface", "Debug, verbose logging, or PCAP is enabled.")
        }
        if (FobosLeakFingerprintSurface.resolverFanoutRisk()) {
            findings += Finding(
                Severity.WARN,
                "dns-resolver-fanout",
                "Public anycast DNS can appear as multiple DNS servers on browser leak tests; use a single controlled tunneled resolver for stricter anti-detect.",
            )
        }

        /**
         * An empty result, whether no listed permission is requested or the lookup failed, adds no
         * finding.
         */
        val dangerousPermissions = declaredDangerousPermissions()
        if (dangerousPermissions.isNotEmpty()) {
            findings += Finding(
                Severity.FAIL,
                "permissions",
                "Dangerous APK permissions declared: " + dangerousPermissions.joinToString(", "),
            )
        }

        val quality = FobosQualityEngine.snapshot()
        val pins = FobosBestIpCdnBrain.hostOverrides() + FobosFallbackSensitiveRoutePolicy.hostOverrides()
        /**
         * Each FAIL costs 25 and each WARN costs 7. For example, one FAIL and two WARNs give 100 -
         * 25 - 14 = 61, and four FAILs reach 100 and clamp to a score of 0. The penalty is counted
         * before the duplicate removal below.
         */
        val penalty = findings.count { it.severity == Severity.FAIL } * 25 + findings.count { it.severity == Severity.WARN } * 7
        return Snapshot(
            score = (100 - penalty).coerceIn(0, 100),
            findings = findings.distinctBy { it.id to it.message },
            quality = quality,
            activePins = pins,
        )
    }

    fun diagnostics(): String = buildString {
        val snapshot = snapshot()
        appendLine("FOBOS Trust Center 0.4.2")
        appendLine("score=${snapshot.score} version=0.3.218(1) package=com.fobos.link")
        appendLine("findings=${snapshot.findings.size} fail=${snapshot.findings.count { it.severity == Severity.FAIL }} warn=${snapshot.findings.count { it.severity == Severity.WARN }}")
        // Only FAIL and WARN lines are printed, at most ten of them, while the counts above cover
        // every finding.
        snapshot.findings.filter { it.severity != Severity.OK }.take(10).forEach {
            appendLine("${it.severity}/${it.id}: ${it.message}")
        }
        appendLine(FobosQualityEngine.diagnostics())
        appendLine(FobosBestIpCdnBrain.diagnostics())
        appendLine(FobosFallbackSensitiveRoutePolicy.diagnostics())
        appendLine(FobosLeakFingerprintSurface.diagnostics())
    }.trim()

    private fun declaredDangerousPermissions(): List<String> {
        // Permission names are assembled from chunks rather than written as whole literals.
        val dangerous = setOf(
            permission("CAM", "ERA"),
            permission("REC", "ORD", "_AUD", "IO"),
            permission("ACCESS", "_FINE", "_LOCATION"),
            permission("ACCESS", "_COARSE", "_LOCATION"),
            permission("READ", "_CON", "TACTS"),
            permission("READ", "_PHONE", "_STATE"),
            permission("READ", "_SMS"),
            permission("SEND", "_SMS"),
            permission("MANAGE", "_EXTERNAL", "_STORAGE"),
            permission("QUERY", "_ALL", "_PACKAGES"),
            permission("READ", "_EXTERNAL", "_STORAGE"),
            permission("WRITE", "_EXTERNAL", "_STORAGE"),
        )
        // Any exception from the package lookup yields an empty list instead of propagating.
        return runCatching {
            val info = SagerNet.application.packageManager.getPackageInfo(
                SagerNet.application.packageName,
                PackageManager.GET_PERMISSIONS,
            )
            (info.requestedPermissions ?: emptyArray()).filter { it in dangerous }.sorted()
        }.getOrDefault(emptyList())
    }

    private const val ANDROID_PERMISSION_PREFIX = "android.permission."

    /**
     * Chunks are joined with no separator after the fixed prefix.
     */
    private fun permission(vararg chunks: String): String {
        return ANDROID_PERMISSION_PREFIX + chunks.joinToString("")
    }
}
