/*
 * Shows a read-only diagnostic screen whose preference summaries are filled from snapshots of
 * trust findings, quality metrics, CDN host overrides and runtime settings. onCreatePreferencesFix
 * binds the store, inflates the XML, looks up five summary preferences and then calls
 * refreshSnapshot. onResume and the refresh preference call refreshSnapshot again, so the text
 * shows whatever the sources hold at that moment. The lateinit fields must be assigned before
 * refreshSnapshot runs, which is why onResume checks score first.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.preference.Preference
import com.takisoft.preferencex.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.core.FobosCoreAdapterRegistry
import io.nekohasekai.sagernet.bg.core.FobosSingBoxConfigBuilder
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosBestIpCdnBrain
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.database.FobosQualityEngine
import io.nekohasekai.sagernet.database.FobosTrustCenter
import io.nekohasekai.sagernet.ktx.snackbar

class TrustCenterPreferenceFragment : PreferenceFragmentCompat() {
    /**
     * Each of these is assigned once in onCreatePreferencesFix, and the lookup throws there if the
     * XML lacks its key.
     */
    private lateinit var score: Preference
    private lateinit var security: Preference
    private lateinit var quality: Preference
    private lateinit var cdn: Preference
    private lateinit var server: Preference

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        // The store is bound before inflation so the inflated preferences read and write through
        // DataStore.configurationStore.
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        DataStore.initGlobal()
        addPreferencesFromResource(R.xml.fobos_trust_center_preferences)

        score = findPreference("fobos.trust.score")!!
        security = findPreference("fobos.trust.security")!!
        quality = findPreference("fobos.trust.quality")!!
        cdn = findPreference("fobos.trust.cdn")!!
        server = findPreference("fobos.trust.server")!!

        // The click refreshes first and then shows the snackbar, and returning true marks the
        // click as handled.
        findPreference<Preference>("fobos.trust.refresh")!!.setOnPreferenceClickListener {
            refreshSnapshot()
            snackbar(getString(R.string.fobos_trust_refreshed)).show()
            true
        }

        refreshSnapshot()
    }

    override fun onResume() {
        super.onResume()
        // Without this guard, a resume before onCreatePreferencesFix would touch an unassigned
        // lateinit field and throw UninitializedPropertyAccessException.
        if (::score.isInitialized) refreshSnapshot()
    }

    private fun refreshSnapshot() {
        val snapshot = FobosTrustCenter.snapshot()
        // Only FAIL and WARN findings are counted, so findings of other severities do not stop the
        // no-findings text.
        val errors = snapshot.findings.count { it.severity == FobosTrustCenter.Severity.FAIL }
        val warnings = snapshot.findings.count { it.severity == FobosTrustCenter.Severity.WARN }
        score.summary = getString(R.string.fobos_trust_score_summary, snapshot.score, "0.3.218", 1)
        security.summary = if (errors == 0 && warnings == 0) {
            getString(R.string.fobos_trust_no_findings)
        } else {
            // The output is a header line and then up to five non-OK findings in snapshot order,
            // each as "id: message"; with 2 FAIL and 4 WARN the sixth is dropped, and trim removes
            // the last newline.
            buildString {
                append(getString(R.string.fobos_trust_findings_summary, errors, warnings))
                append('\n')
                snapshot.findings
                    .filter { it.severity != FobosTrustCenter.Severity.OK }
                    .take(5)
                    .forEach {
                        append("${it.id}: ${it.message}")
                        append('\n')
                    }
            }.trim()
        }

        val qualitySnapshot = FobosQualityEngine.snapshot()
        // Empty best or worst lists give an empty string, which ifBlank below turns into "none".
        val bestText = qualitySnapshot.best.take(3).joinToString("; ") {
            "${it.category}/${it.label}: score=${it.score}, ${it.ewmaMs}ms"
        }
        val watchText = qualitySnapshot.worst.take(3).joinToString("; ") {
            "${it.category}/${it.label}: score=${it.score}, ${it.lastMs}ms"
        }
        quality.summary = buildString {
            append("enabled=${qualitySnapshot.enabled} metrics=${qualitySnapshot.metrics.size}")
            append('\n')
            append("best=${bestText.ifBlank { "none" }}")
            append('\n')
            append("watch=${watchText.ifBlank { "none" }}")
        }

        // Each host override becomes its own "key -> value" line.
        val overrides = FobosBestIpCdnBrain.hostOverrides()
        cdn.summary = if (overrides.isEmpty()) {
            getString(R.string.fobos_trust_cdn_empty)
        } else {
            overrides.entries.joinToString("\n") { "${it.key} -> ${it.value}" }
        }

        // Fixed fields, the runtime DNS of the current profile, both diagnostic summaries and the
        // DataStore flags are read fresh on each refresh.
        server.summary = buildString {
            append(
                "hostSet=${"".isNotBlank()} " +
                    "port=443"
            )
            append("\nremoteDns=tcp://1.1.1.1")
            append("\nresolvedDns=${FobosDeployment.currentProfileRuntimeDns()}")
            append("\ndiagnosticDns=")
            append("\n${FobosCoreAdapterRegistry.diagnosticSummary()}")
            append("\n${FobosSingBoxConfigBuilder.diagnosticSummary()}")
            append(
                "\nfobos04Experimental=${DataStore.fobos04ExperimentalEnabled} " +
                    "fobosSingBoxExperimental=${DataStore.fobosSingBoxExperimentalEnabled} " +
                    "useSingBoxRuntime=${DataStore.fobosUseSingBoxRuntimeEnabled} " +
                    "singBoxRuntimeProfileId=${DataStore.fobosSingBoxRuntimeProfileId} " +
                    "quality=${DataStore.fobosQualityEngineRuntimeEnabled}/${DataStore.fobosQualityEngine} " +
                    "bestIp=${DataStore.fobosBestIpCdnBrainRuntimeEnabled}/${DataStore.fobosBestIpCdnBrain}"
            )
        }
    }
}
