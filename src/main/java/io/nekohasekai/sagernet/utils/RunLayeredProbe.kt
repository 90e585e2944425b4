/*
 * Runs a layered network diagnostic and returns it as one trimmed text report. Sections are
 * appended in a fixed order. First come device and network inventory, settings and listener
 * audits, then server and DNS checks. Tunnel-layer probes run only while the VPN service is
 * running, and the heavy matrices run only when the level enables them. Helpers that receive the
 * shared failures list may append findings to it; those findings are deduplicated and numbered at
 * the end. The underlying network is sampled at the start, before the speed checks and at the end,
 * and a change between start and end is recorded as a failure.
 */
package io.nekohasekai.sagernet.utils

import android.os.SystemClock
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.utils.FobosLayeredProbe.ProbeLevel

/**
 * Inside with, unqualified calls resolve to FobosLayeredProbe members. The local targets shadows
 * that object's targets property, which is why the plan line qualifies it explicitly to print
 * "selected/total".
 */
internal fun runLayeredProbe(level: ProbeLevel): String = with(FobosLayeredProbe) {
    // elapsedRealtime is a monotonic millisecond clock, so the elapsed values given to the
    // performance lens and the finish line are not affected by wall-clock changes.
    val overallStartedAt = SystemClock.elapsedRealtime()
    // Helpers given this list append their findings to it. Duplicates are kept until the findings
    // section collapses them.
    val failures = mutableListOf<String>()
    // Start snapshot of the underlying network, reused by most probes. It may be null, which the
    // end-of-run comparison allows for.
    val probeUnderlying = FobosNetworkPicker.bestUnderlyingNetwork()
    // Only the targets chosen for this level are probed. The plan line reports their count against
    // the full list.
    val targets = selectedTargets(level)
    val report = buildString {
        appendLine("FOBOS LayeredProbe started")
        section("probe plan")
        appendLine("goal=separate Android DNS, runtime DNS, local proxy, Naive tunnel, TLS and HTTP payload stalls")
        appendLine("timeouts connect=3500ms read=3000ms dnsConnect=700ms dnsRead=900ms")
        appendLine("mode=${level.id} connectRepeats=2 serverRepeats=3 targets=${targets.size}/${FobosLayeredProbe.targets.size} dnsCircuit=bounded")
        appendLine("singleRunComboPlan=listeners+telegram-app-recorder+telegram-app-web-global-matrix+telegram-control-download+fresh-network-recheck+server-repeat+domain-dns+connect+tls-http+dns-repeat+payload-soak+burst+cdn-race+telegram-late-recorder+telegram-speed-evidence-merge+sustained-download-rebalance noNeedleHunting=true")

        section("device resources")
        appendLine(deviceResources())

        section("network inventory")
        appendLine(networkInventory(probeUnderlying))
        appendLine("probeUnderlyingNetwork=" + FobosNetworkPicker.summary(probeUnderlying))

        // Процесс приложения исключён из VPN ради нативного транспорта Naive, поэтому
        // внешние leak-страницы проверяли бы транспорт приложения, а не TUN-трафик.
        section("mobile dns leak test")
        appendLine("skipped: app process is excluded from VPN for the native Naive transport; external DNS-leak pages test the app transport, not user-app TUN traffic")

        appendLine(FobosLeakFingerprintSurface.diagnostics())

        section("profile and core settings")
        appendLine(profileAndCoreSettings(failures))

        section("local listener audit")
        appendLine(localListenerAudit(failures))

        // The early recorder runs only when the VPN service is started. Its text is also fed to
        // the global matrix and kept for the merge. Otherwise the value stays null and the merge
        // is skipped.
        val telegramAppLiveBefore = if (SagerNet.started) {
            section("telegram app live speed recorder")
            telegramAppLiveSpeedRecorder(failures, probeUnderlying).also { recorded ->
                appendLine(recorded)
                section("telegram app and web global matrix")
                appendLine(telegramAppWebGlobalMatrix(probeUnderlying, recorded, failures))
            }
        } else {
            null
        }

        section("server direct tcp repeat")
        appendLine(serverRepeat(probeUnderlying, failures))

        section("domain dns matrix")
        targets.forEach { target -> appendLine(domainDnsMatrix(probeUnderlying, target, failures)) }

        // The started flag is read again here, separately from the earlier check. When the service
        // is not running, one failure is recorded and every tunnel section below is skipped.
        if (!SagerNet.started) {
            failures += "VPN service is not running; tunnel layers were skipped."
            appendLine("tunnel probes skipped: VPN service is not running")
        } else {
            section("local tunnel connect matrix")
            // Only targets marked for connect probing and not in the "direct-ru" group get the
            // repeated local tunnel connect test.
            targets
                .filter { it.connectProbe && it.group != "direct-ru" }
                .forEach { target -> appendLine(repeatedConnectMatrix(target, failures)) }

            section("video path (hy2 vs naive)")
            appendLine(videoPathMatrix(probeUnderlying, failures))

            section("adaptive route learn (direct vs proxy, auto-fix)")
            appendLine(adaptiveRouteLearnMatrix(probeUnderlying, failures))

            // Prewarm runs only in heavy mode and only before the TLS/HTTP payload matrix, for
            // fallback-sensitive targets that have a payload path.
            if (level.heavyMatrices) {
                section("fallback-sensitive endpoint prewarm")
                targets
                    .filter { it.fallbackSensitive && it.payloadProbe && it.path != null }
                    .forEach { target -> appendLine(fallbackSensitivePrewarmMatrix(target)) }
            }

            section("tls and http payload matrix")
            targets
                .filter { it.payloadProbe && it.path != null }
                .forEach { target -> appendLine(tlsPayloadProbe(target, failures)) }

            if (level.heavyMatrices) {
                section("dns answer repeat matrix")
                soakTargets(targets).forEach { target ->
                    appendLine(dnsAnswerRepeatMatrix(probeUnderlying, target, failures))
                }

                section("tls payload variant soak matrix")
                soakTargets(targets).forEach { target ->
                    payloadVariantSoakMatrix(probeUnderlying, target, failures).forEach { matrix ->
                        appendLine(matrix)
                    }
                }

                section("tls payload burst matrix")
                burstTargets(targets).forEach { target ->
                    appendLine(payloadBurstMatrix(target, failures))
                }

                section("cdn ip race matrix")
                burstTargets(targets).forEach { target ->
                    appendLine(cdnIpRaceMatrix(target, failures))
                }

                // Сеть могла смениться за время тяжёлых матриц; берём свежую underlying-сеть
                // до speed-замера.
                val beforeSpeedNetwork = FobosNetworkPicker.bestUnderlyingNetwork()

                section("telegram network recheck")
                appendLine(
                    telegramNetworkRecheck("pre-speed-lab", probeUnderlying, beforeSpeedNetwork, failures),
                )

                section("telegram speed lab")
                appendLine(telegramSpeedLab(beforeSpeedNetwork, failures))

                // Third network snapshot, taken after the speed lab. The recheck compares it with
                // the start network before the late recorder uses it.
                val lateRecorderNetwork = FobosNetworkPicker.bestUnderlyingNetwork()
                appendLine(
                    telegramNetworkRecheck("pre-late-recorder", probeUnderlying, lateRecorderNetwork, failures),
                )

                section("telegram app late live speed recorder")
                // The late recorder gets the fresh network and the label "late-post-controls", and
                // runs only in heavy mode.
                val telegramAppLiveAfter = telegramAppLiveSpeedRecorder(
                    failures,
                    lateRecorderNetwork,
                    "late-post-controls",
                )
                appendLine(telegramAppLiveAfter)
                // The merge needs both recordings, so it is skipped when the early recorder did
                // not run.
                if (telegramAppLiveBefore != null) {
                    section("telegram app speed evidence merge")
                    appendLine(telegramAppSpeedEvidenceMerge(telegramAppLiveBefore, telegramAppLiveAfter, failures))
                }
            } else {
                section("heavy probe matrices")
                appendLine("skipped: quick mode does not run DNS repeats, payload soak, burst or CDN race probes")
            }
        }

        val endUnderlying = FobosNetworkPicker.bestUnderlyingNetwork()
        // A change is reported only when both snapshots exist and differ. For example, start A and
        // end B adds a failure, while a null at either end adds nothing.
        if (probeUnderlying != null && endUnderlying != null && probeUnderlying != endUnderlying) {
            failures += "Underlying network changed during probe: start=$probeUnderlying end=$endUnderlying."
        }

        section("performance lens")
        // lineSequence reads the builder's text appended so far. The lens therefore sees every
        // section above but neither its own output nor the findings, with elapsed time measured up
        // to this point.
        appendLine(
            performanceLens(
                lineSequence().toList(),
                level,
                targets.size,
                SystemClock.elapsedRealtime() - overallStartedAt,
            ),
        )

        section("generated findings")
        if (failures.isEmpty()) {
            appendLine("No critical local-core failure detected by LayeredProbe.")
        } else {
            // distinct keeps the first occurrence of each message in its original order, and
            // numbering starts at 1. Three messages where the third repeats the first print as
            // "1." and "2." only.
            failures.distinct().forEachIndexed { index, item ->
                appendLine("${index + 1}. $item")
            }
        }
        appendLine("FOBOS LayeredProbe finished elapsed=${SystemClock.elapsedRealtime() - overallStartedAt}ms")
    }

    // trim removes the newline left by the final appendLine.
    report.trim()
}
