/*
 * Answers core-selection and diagnostic queries, always naming sing-box as both the requested and
 * the actual backend. Only the liveness reported by FobosSingBoxCoreManager and the runtime probe
 * from FobosSingBoxRuntime vary the output; the rest is fixed text. diagnosticSummary reuses
 * selection and then appends the sing-box adapter and manager summaries, so its output depends on
 * both of those objects.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.sagernet.database.DataStore

/**
 * sing-box-only core registry for the FOBOS single-core build.
 * Keeps a compatible selection model, but routes every active path to sing-box.
 */
object FobosCoreAdapterRegistry {
    /**
     * Reason is the only field that changes: it ends in -live when the sing-box manager reports
     * alive, otherwise in -backend-singbox.
     */
    fun selection(): FobosCoreSelection {
        val alive = FobosSingBoxCoreManager.alive()
        return FobosCoreSelection(
            requested = FobosCoreBackend.SING_BOX,
            actual = FobosCoreBackend.SING_BOX,
            singBoxAvailable = true,
            reason = if (alive) "single-sing-box-core-live" else "single-sing-box-core-backend-singbox",
        )
    }

    fun activeAdapter(): FobosCoreAdapter = FobosSingBoxCoreAdapter

    /**
     * One space-separated key=value line; only alive, runtimeAvailable and runtimeSource come from
     * live calls.
     */
    fun runtimeGateSummary(): String {
        val probe = FobosSingBoxRuntime.locate()
        return "singBoxRuntimeGate mode=single-core gateVersion=3 defaultCore=sing-box coreBuild=single-sing-box-cutover welletor=removed fallbackCore=none alive=${FobosSingBoxCoreManager.alive()} runtimeAvailable=${probe.available} runtimeSource=${probe.source} runtimeLaunch=true ownerSwitch=not-applicable productionSafe=true reason=single-core-active"
    }

    fun diagnosticSummary(): String {
        val selection = selection()
        return buildString {
            appendLine("coreBuild=single-sing-box-cutover welletor=removed ownerSwitch=not-applicable fallbackCore=none transport=sing-box-libbox+native-naive")
            appendLine(
                "coreAdapter requested=${selection.requested.id} actual=${selection.actual.id} " +
                    "singBoxExperimental=${DataStore.fobosSingBoxExperimentalEnabled} " +
                    "useSingBoxRuntime=${DataStore.fobosUseSingBoxRuntimeEnabled} " +
                    "testProfileId=${DataStore.fobosSingBoxRuntimeProfileId} " +
                    "singBoxAvailable=${selection.singBoxAvailable} reason=${selection.reason} ",
            )
            // The manager summary is appended without a trailing newline, so the whole result ends
            // without one.
            appendLine(FobosSingBoxCoreAdapter.diagnosticSummary())
            append(FobosSingBoxCoreManager.diagnosticSummary())
        }
    }
}
