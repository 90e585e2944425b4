/*
 * Builds one plain-text diagnostics report by calling several subsystem diagnostic functions in a
 * fixed order and joining their text under dashed section headers. The single entry point, run,
 * writes a header, the core, battery and streaming/rebalance sections, then the layered probe
 * output, and ends with the total elapsed time. Callers choose the probe depth through the level
 * argument, which only the layered section receives. The object keeps no mutable state, and each
 * call builds its own report from scratch.
 */
package io.nekohasekai.sagernet.utils

import android.content.Context
import android.os.SystemClock
import io.nekohasekai.sagernet.bg.core.FobosCoreAdapterRegistry
import io.nekohasekai.sagernet.database.FobosBatteryGovernor
import io.nekohasekai.sagernet.database.FobosRapidRebalanceEngine
import io.nekohasekai.sagernet.database.FobosTelegramSustainedDownloadProofGate
import io.nekohasekai.sagernet.database.FobosTelegramThroughputDropAnalyzer

/**
 * Holds only constants and one function, so two overlapping run calls share nothing here; each
 * works on its own StringBuilder and its own start timestamp.
 */
object FobosUnifiedDiagnostics {

    /**
     * Printed in the first report line so an exported report shows which diagnostics format
     * produced it.
     */
    private const val VERSION = "0.3.133"
    private const val WIDE_TEST_MATRIX_TARGETS = "runtime,owner-switch,libbox,startOrReload,background-shadow-prepare,live-commit-readiness,live-commit-kill-switch-dry-run,libbox-traffic-proof-observer,libbox-byte-counter-proof,bounded-libbox-traffic-proof-canary-plan,post-sagernet-libbox-live-proof-arm,post-sagernet-single-owner-swap-hooks,post-sagernet-single-owner-diagnostics-auto-arm,post-sagernet-single-owner-live-proof-manual-arm,post-sagernet-single-owner-ui-manual-arm,post-sagernet-single-owner-swap-plan,post-sagernet-single-owner-swap-executor-dry-run,post-sagernet-single-owner-swap-bounded-live-execution-plan,post-sagernet-single-owner-runner,post-sagernet-single-owner-swap-execution-suite,post-sagernet-byte-counter-proof-runner,post-sagernet-byte-counter-proof-review-arm,post-sagernet-byte-counter-proof-execution-gate,post-sagernet-byte-counter-proof-rollback-rehearsal,post-sagernet-byte-counter-proof-evidence-pack,post-sagernet-byte-counter-bounded-live-proof-controller,post-sagernet-byte-counter-live-proof-go-no-go,post-sagernet-final-bounded-live-proof-runner,post-sagernet-final-live-proof-safety-envelope,post-sagernet-final-live-proof-telemetry-envelope,post-sagernet-final-live-proof-owner-window-plan,post-sagernet-final-live-proof-abort-matrix,post-sagernet-final-live-proof-rollback-drill,post-sagernet-final-live-proof-operator-arm-gate,post-sagernet-final-live-proof-release-gate,post-sagernet-final-live-proof-super-gate,post-sagernet-final-live-proof-canary-run-manifest,post-sagernet-final-live-proof-post-run-evidence-placeholder,post-sagernet-final-live-proof-rollout-blocker,post-sagernet-final-live-proof-run-authorization,post-sagernet-final-live-proof-one-window-execution-contract,post-sagernet-final-live-proof-traffic-acceptance-gate,post-sagernet-final-live-proof-safety-monitor-contract,post-sagernet-final-live-proof-automatic-rollback-contract,post-sagernet-final-live-proof-post-run-verifier,post-sagernet-final-live-proof-execution-rollout-firewall,post-sagernet-final-live-proof-canary-quorum-gate,post-sagernet-final-live-proof-dns-route-integrity-gate,post-sagernet-final-live-proof-battery-thermal-guard,post-sagernet-final-live-proof-sagernet-continuity-guard,post-sagernet-final-live-proof-emergency-disable-switch,post-sagernet-final-live-proof-release-candidate-freeze,post-sagernet-final-live-proof-explicit-arm-token-plan,post-sagernet-final-live-proof-owner-window-reservation,post-sagernet-final-live-proof-pre-run-baseline-contract,post-sagernet-final-live-proof-libbox-launch-command-plan,post-sagernet-final-live-proof-first-traffic-probe-plan,post-sagernet-final-live-proof-byte-counter-sampler-plan,post-sagernet-final-live-proof-safety-rollback-arbiter,post-sagernet-final-live-proof-post-rollback-verification,post-sagernet-final-live-proof-evidence-bundle-seal,post-sagernet-final-live-proof-manual-release-hold,post-sagernet-final-live-proof-explicit-runner-contract,post-sagernet-final-live-proof-arm-token-gate,post-sagernet-final-live-proof-owner-window-executor,post-sagernet-final-live-proof-libbox-start-executor,post-sagernet-final-live-proof-first-traffic-witness,post-sagernet-final-live-proof-byte-counter-witness,post-sagernet-final-live-proof-runtime-safety-monitor,post-sagernet-final-live-proof-rollback-executor,post-sagernet-final-live-proof-post-run-evidence-collector,post-sagernet-final-live-proof-global-rollout-lock,post-sagernet-final-live-proof-owner-active-witness,post-sagernet-final-live-proof-protected-dns-witness,post-sagernet-final-live-proof-route-integrity-witness,post-sagernet-final-live-proof-battery-thermal-witness,post-sagernet-final-live-proof-crash-free-window-witness,post-sagernet-final-live-proof-rollback-aftermath-audit,post-sagernet-final-live-proof-quorum-evidence-gate,post-sagernet-final-live-proof-release-candidate-seal,post-sagernet-final-live-proof-production-rollout-firewall,post-sagernet-final-live-proof-one-window-run-envelope,post-sagernet-final-live-proof-owner-switch-execution-barrier,post-sagernet-final-live-proof-traffic-proof-execution-barrier,post-sagernet-final-live-proof-safety-rollback-execution-barrier,post-sagernet-final-live-proof-adblocking-isolation-boundary,post-sagernet-final-live-proof-one-window-execution-firewall,post-sagernet-explicit-one-window-live-proof-executor-plan,post-sagernet-explicit-one-window-live-proof-owner-token-gate,post-sagernet-explicit-one-window-live-proof-start-command-gate,post-sagernet-explicit-one-window-live-proof-traffic-proof-gate,post-sagernet-explicit-one-window-live-proof-safety-monitor-gate,post-sagernet-explicit-one-window-live-proof-rollback-gate,post-sagernet-explicit-one-window-live-proof-evidence-seal,post-sagernet-explicit-one-window-live-proof-execution-firewall,post-sagernet-final-live-proof-runbook-plan,post-sagernet-final-live-proof-arm-window-gate,post-sagernet-final-live-proof-baseline-snapshot-gate,post-sagernet-final-live-proof-start-envelope-gate,post-sagernet-final-live-proof-traffic-sampler-gate,post-sagernet-final-live-proof-safety-sentinel-gate,post-sagernet-final-live-proof-rollback-commit-gate,post-sagernet-final-live-proof-runbook-execution-hold,post-sagernet-final-live-proof-operator-review-seal,post-sagernet-final-live-proof-one-profile-arm-request-gate,post-sagernet-final-live-proof-arm-token-persistence-gate,post-sagernet-final-live-proof-vpn-restart-boundary-gate,post-sagernet-final-live-proof-pre-run-sanity-matrix,post-sagernet-final-live-proof-owner-window-lease-gate,post-sagernet-final-live-proof-live-run-dry-authorization,post-sagernet-final-live-proof-arm-execution-firewall,post-sagernet-final-bounded-live-proof-runner-implementation,post-sagernet-final-bounded-live-proof-explicit-executor,post-sagernet-final-bounded-live-proof-runtime-enablement,post-sagernet-final-bounded-live-proof-one-profile-live-start-flip,post-sagernet-final-bounded-live-proof-single-device-executor,diagnostics-manifest,cascade-cross-analyzer,streaming-media-profile,telegram-sustained-download-proof-gate,telegram-throughput-drop-analyzer,rapid-rebalance-engine,owner-switch-token-boundary-analyzer,future-adblocking-local-first-leak-safe-plan,local-listeners,telegram-app,telegram-control,dns,route-brain,battery,fallback"
    private const val WIDE_TEST_MATRIX_POLICY = "single-run-wide-combo-no-needle-hunting"
    private const val CASCADE_CROSS_ANALYZER_POLICY = "multi-axis-branching-cross-check-no-needle-hunting"
    private const val MANAGED_CANARY_SETTLE_MS = 2_500L

    /**
     * Returns the whole report as one string rather than streaming it, so the caller gets nothing
     * until every section has finished. No exception is caught here: if any diagnostic call
     * throws, the exception propagates out of run and no partial report is returned. The level
     * defaults to FULL when a caller omits it.
     */
    suspend fun run(
        context: Context,
        source: String,
        level: FobosLayeredProbe.ProbeLevel = FobosLayeredProbe.ProbeLevel.FULL
    ): String {
        // Uses the monotonic boot-relative clock, which keeps counting through deep sleep and is
        // unaffected by changes to the wall clock. The elapsed figure is therefore reliable even
        // if the user changes the time mid-run.
        val started = SystemClock.elapsedRealtime()
        val builder = StringBuilder()
        builder.appendLine("FOBOS Unified Diagnostics $VERSION")
        // The source value is inserted as given, with no escaping. A caller passing "ui" gets a
        // line of the form "source=ui mode=<level id> exportModel=single-ready-report".
        builder.appendLine("source=$source mode=${level.id} exportModel=single-ready-report")
        // A fixed literal written on every run. Unlike the core section below it, this line does
        // not reflect any runtime check.
        builder.appendLine("coreBuild=single-sing-box-cutover welletor=removed ownerSwitch=not-applicable")
        builder.appendLine()
        builder.appendLine("---- core ----")
        // appendLine adds its own newline after the returned text. If a summary already ends in a
        // newline, an extra blank line appears before the next section.
        builder.appendLine(FobosCoreAdapterRegistry.diagnosticSummary())
        builder.appendLine()
        builder.appendLine("---- battery ----")
        builder.appendLine(FobosBatteryGovernor.diagnostics())
        builder.appendLine()
        builder.appendLine("---- streaming / rebalance ----")
        // These three streaming and rebalance reports are appended back to back with no blank
        // lines or headers between them. Any boundary between them exists only if their own text
        // supplies one.
        builder.appendLine(FobosTelegramSustainedDownloadProofGate.diagnostics())
        builder.appendLine(FobosTelegramThroughputDropAnalyzer.diagnostics())
        builder.appendLine(FobosRapidRebalanceEngine.diagnostics())
        builder.appendLine()
        builder.appendLine("---- layered diagnostics ----")
        // The only call that receives the level, so it is the only section whose content changes
        // between probe depths.
        builder.appendLine(FobosLayeredProbe.run(level))
        builder.appendLine()
        // Read only after every section has returned, so the figure covers the total time of all
        // diagnostic calls. For example, started=10000 and a final reading of 12345 print
        // elapsed=2345ms.
        builder.appendLine("FOBOS Unified Diagnostics finished elapsed=${SystemClock.elapsedRealtime() - started}ms")
        // The trim drops the trailing newline left by the last appendLine, along with any leading
        // or trailing whitespace. The returned report therefore ends with "ms" and no final line
        // break.
        return builder.toString().trim()
    }
}
