/*
 * A settings screen that shows a read-only snapshot of network, routing, DNS and direct-list
 * state, and offers buttons to arm or disarm two per-profile gates and to run or export
 * diagnostics. onCreatePreferencesFix binds each preference by key and attaches click handlers,
 * then refreshSnapshot fills every summary from global state; onResume repeats the refresh. Each
 * arm action goes through a confirmation dialog, then a background check of the profile's sing-box
 * preview config, then a DataStore arm call and a diagnostics record, then a main-thread refresh.
 * Diagnostics runs set FobosDiagnosticsReportState to running and then to ready or cleared; a
 * ready report reveals an item that exports and shares it.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.preference.Preference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.takisoft.preferencex.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.core.FobosCoreAdapterRegistry
import io.nekohasekai.sagernet.bg.core.FobosSingBoxRuntime
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosAdaptiveEngine
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.utils.FobosDiagnostics
import io.nekohasekai.sagernet.utils.FobosDiagnosticsReportState
import io.nekohasekai.sagernet.utils.FobosNetworkPicker
import io.nekohasekai.sagernet.utils.FobosUnifiedDiagnostics
import java.io.File

class NetworkStatusPreferenceFragment : PreferenceFragmentCompat() {

    /**
     * All seven summary targets are assigned in onCreatePreferencesFix, and refreshSnapshot writes
     * to them; touching them earlier throws UninitializedPropertyAccessException, which is why
     * onResume and updateReadyDiagnosticsPreference check isInitialized first.
     */
    private lateinit var core: Preference
    private lateinit var singBoxGate: Preference
    private lateinit var singleOwnerManualArm: Preference
    private lateinit var route: Preference
    private lateinit var dns: Preference
    private lateinit var direct: Preference
    private lateinit var readyDiagnostics: Preference

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        // The data store is set before the XML is added, so the inflated preferences read and
        // persist their values through configurationStore instead of default SharedPreferences.
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        DataStore.initGlobal()
        // The XML must define every key looked up below; a missing key makes the `!!` throw
        // NullPointerException while the screen is created.
        addPreferencesFromResource(R.xml.fobos_network_status_preferences)

        core = findPreference("fobos.network.core")!!
        singBoxGate = findPreference("fobos.network.singBoxGate")!!
        singleOwnerManualArm = findPreference("fobos.network.singleOwnerManualArm")!!
        route = findPreference("fobos.network.route")!!
        dns = findPreference("fobos.network.dns")!!
        direct = findPreference("fobos.network.direct")!!
        readyDiagnostics = findPreference("fobos.network.readyDiagnostics")!!

        // The refresh runs synchronously on the main thread, so the snackbar appears only after
        // every summary has been rewritten.
        findPreference<Preference>("fobos.network.refresh")!!.setOnPreferenceClickListener {
            refreshSnapshot()
            snackbar(getString(R.string.fobos_network_status_refreshed)).show()
            true
        }
        // The arm handlers only open a confirmation dialog; the real work starts from its OK
        // button. Returning true marks the click as handled.
        findPreference<Preference>("fobos.network.armSingBoxGate")!!.setOnPreferenceClickListener {
            confirmArmSingBoxGate()
            true
        }
        // Disarming has no dialog and no profile check; it runs at once on the main thread.
        findPreference<Preference>("fobos.network.disarmSingBoxGate")!!.setOnPreferenceClickListener {
            disarmSingBoxGate()
            true
        }
        findPreference<Preference>("fobos.network.armSingleOwnerManualProof")!!.setOnPreferenceClickListener {
            confirmArmSingleOwnerManualProof()
            true
        }
        findPreference<Preference>("fobos.network.disarmSingleOwnerManualProof")!!.setOnPreferenceClickListener {
            disarmSingleOwnerManualProof()
            true
        }
        findPreference<Preference>("fobos.network.unifiedDiagnostics")!!.setOnPreferenceClickListener {
            // The source string goes to both the report state and the diagnostics run, so the
            // record shows where the run was started.
            runUnifiedDiagnostics("network.unifiedDiagnostics")
            true
        }
        // Only this item passes markRead = true, so the ready report is marked read once its share
        // starts; the default false leaves it unread.
        readyDiagnostics.setOnPreferenceClickListener {
            exportFobosDiagnostics(markRead = true)
            true
        }

        // The first fill happens here; later fills come from onResume, the refresh button and the
        // completion of arm or diagnostics work.
        refreshSnapshot()
    }

    override fun onResume() {
        super.onResume()
        // onResume can run before onCreatePreferencesFix has assigned the fields, so the refresh
        // is skipped until core exists.
        if (::core.isInitialized) refreshSnapshot()
    }

    /**
     * Recomputes every summary from current global state with no caching, so each call re-runs
     * selfCheck and the network lookup on the main thread.
     */
    private fun refreshSnapshot() {
        updateReadyDiagnosticsPreference()

        val findings = FobosAdaptiveEngine.selfCheck()
        // Only findings whose severity is not INFO count. Example: INFO, WARN and ERROR findings
        // give nonInfo = 2, so the summary shows the findings string with 2 and then the two
        // non-INFO lines.
        val nonInfo = findings.count { it.severity != FobosAdaptiveEngine.Severity.INFO }
        core.summary = if (nonInfo == 0) {
            getString(R.string.fobos_network_status_ok)
        } else {
            buildString {
                append(getString(R.string.fobos_network_status_findings, nonInfo))
                append('\n')
                // At most four findings are listed even when the count is higher. With six
                // non-INFO findings the header says 6 but only the first four appear, and trim
                // drops the final newline.
                findings.filter { it.severity != FobosAdaptiveEngine.Severity.INFO }
                    .take(4)
                    .forEach {
                        append("${it.id}: ${it.message}")
                        append('\n')
                    }
            }.trim()
        }

        route.summary = buildString {
            append("vpnStarted=${SagerNet.started}")
            append('\n')
            append("serviceMode=${DataStore.serviceMode} routeMode=${DataStore.routeMode}")
            append('\n')
            // The last line describes whichever network FobosNetworkPicker picks as best
            // underlying network when the refresh runs.
            append(FobosNetworkPicker.summary(FobosNetworkPicker.bestUnderlyingNetwork()))
            append('\n')
        }.trim()

        singBoxGate.summary = FobosCoreAdapterRegistry.runtimeGateSummary()
        // This row is fixed text, not read from any state, so arming or disarming the manual proof
        // leaves it unchanged.
        singleOwnerManualArm.summary = "not-applicable (single sing-box core)"

        dns.summary = buildString {
            append("remote=${DataStore.remoteDns}")
            append('\n')
            append("direct=${DataStore.directDns}")
            append('\n')
            // Unlike the other lines, which show configured values, this one shows the DNS that
            // FobosDeployment reports for the current profile at runtime.
            append("resolved=${FobosDeployment.currentProfileRuntimeDns()}")
            append('\n')
            append("bootstrap=${DataStore.bootstrapDns}")
            append('\n')
            append("routing=${DataStore.enableDnsRouting} fakeDns=${DataStore.enableFakeDns}")
            append('\n')
        }.trim()

        // Arguments are enabled smart-direct categories, total categories, then sizes of the
        // direct domain, built-in app and IP lists. Example: 3 of 5 categories enabled gives 3 and
        // 5 as the first two arguments.
        direct.summary = getString(
            R.string.fobos_whitelist_status_summary,
            FobosRoutingDefaults.smartDirectCategoryStates.count { it.enabled },
            FobosRoutingDefaults.smartDirectCategoryStates.size,
            FobosRoutingDefaults.directDomains.size,
            FobosRoutingDefaults.builtInDirectAppPackages.size,
            FobosRoutingDefaults.directIps.size,
        )
    }

    /**
     * The profile id is resolved once, when the button is tapped. The same value appears in the
     * dialog and goes to the arm call, so a selection change before OK does not change the target.
     */
    private fun confirmArmSingBoxGate() {
        val profileId = selectedGateProfileId()
        // selectedGateProfileId gives -1 when no stored id is positive, so this rejects that case
        // before any dialog opens.
        if (profileId <= 0L) {
            snackbar(getString(R.string.fobos_sing_box_gate_invalid_profile)).show()
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.fobos_sing_box_gate_arm)
            .setMessage(getString(R.string.fobos_sing_box_gate_arm_confirm, profileId))
            .setPositiveButton(android.R.string.ok) { _, _ -> armSingBoxGate(profileId) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // First positive id among selected, current and started profile; -1 if none.
    private fun selectedGateProfileId(): Long =
        listOf(DataStore.selectedProxy, DataStore.currentProfile, DataStore.startedProfile)
            .firstOrNull { it > 0L } ?: -1L

    /**
     * The database read and config check run on the default dispatcher. runCatching turns every
     * throw, including the error() calls for a missing profile or a failed check, into a failure
     * result.
     */
    private fun armSingBoxGate(profileId: Long) {
        snackbar(getString(R.string.fobos_sing_box_gate_checking)).show()
        runOnDefaultDispatcher {
            val result = runCatching {
                val profile = SagerDatabase.proxyDao.getById(profileId)
                    ?: error("profile $profileId not found")
                val check = FobosSingBoxRuntime.checkPreviewConfig(profile)
                // Only the exact status "pass" goes on; any other status aborts before DataStore
                // is touched, so a failed check never arms the gate.
                if (check.status != "pass") {
                    error("sing-box config check ${check.status}: ${check.reason}")
                }
                // The gate summary is read after arming, so the recorded line shows the state that
                // arming produced.
                val summary = DataStore.fobosArmSingBoxRuntimeGateForProfile(profileId)
                val gateSummary = FobosCoreAdapterRegistry.runtimeGateSummary()
                FobosDiagnostics.record(
                    "I",
                    "FobosSingBoxGate",
                    "Armed one-profile sing-box gate: $summary checkStatus=${check.status} " +
                        "versionCheck=${check.versionStatus} gate=$gateSummary"
                )
                summary
            }
            result.onSuccess {
                runOnMainDispatcher {
                    // The fragment may be detached by the time the work ends; getString on a
                    // detached fragment throws IllegalStateException, so the callback exits early.
                    if (!isAdded) return@runOnMainDispatcher
                    refreshSnapshot()
                    this@NetworkStatusPreferenceFragment.snackbar(getString(R.string.fobos_sing_box_gate_armed)).show()
                }
            }
            result.onFailure {
                // A failure goes both to the log and to FobosDiagnostics, and the snapshot is not
                // refreshed because nothing was armed.
                Logs.w("FOBOS sing-box gate arm failed", it)
                FobosDiagnostics.recordException("W", "FobosSingBoxGate", it)
                runOnMainDispatcher {
                    if (!isAdded) return@runOnMainDispatcher
                    this@NetworkStatusPreferenceFragment.snackbar(
                        getString(R.string.fobos_sing_box_gate_failed),
                    ).show()
                }
            }
        }
    }

    /**
     * Runs synchronously; the returned summary is only written into the diagnostics record before
     * the screen refreshes.
     */
    private fun disarmSingBoxGate() {
        val summary = DataStore.fobosDisarmSingBoxRuntimeGate()
        FobosDiagnostics.record("I", "FobosSingBoxGate", "Disarmed one-profile sing-box gate: $summary")
        refreshSnapshot()
        snackbar(getString(R.string.fobos_sing_box_gate_disarmed)).show()
    }

    /**
     * Same flow as confirmArmSingBoxGate, with its own strings, ending in
     * armSingleOwnerManualProof.
     */
    private fun confirmArmSingleOwnerManualProof() {
        val profileId = selectedGateProfileId()
        if (profileId <= 0L) {
            snackbar(getString(R.string.fobos_single_owner_manual_arm_invalid_profile)).show()
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.fobos_single_owner_manual_arm_action)
            .setMessage(getString(R.string.fobos_single_owner_manual_arm_confirm, profileId))
            .setPositiveButton(android.R.string.ok) { _, _ -> armSingleOwnerManualProof(profileId) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Mirrors armSingBoxGate, with the same config check and "pass" rule, but arms the
     * single-owner manual proof and records no runtime gate summary.
     */
    private fun armSingleOwnerManualProof(profileId: Long) {
        snackbar(getString(R.string.fobos_single_owner_manual_arm_checking)).show()
        runOnDefaultDispatcher {
            val result = runCatching {
                val profile = SagerDatabase.proxyDao.getById(profileId)
                    ?: error("profile $profileId not found")
                val check = FobosSingBoxRuntime.checkPreviewConfig(profile)
                if (check.status != "pass") {
                    error("sing-box config check ${check.status}: ${check.reason}")
                }
                // The second argument is the fixed label "network-status-ui".
                val summary = DataStore.fobosArmSingleOwnerManualProofForProfile(profileId, "network-status-ui")
                FobosDiagnostics.record(
                    "I",
                    "FobosSingleOwnerManualArm",
                    "Armed one-shot single-owner manual proof: $summary checkStatus=${check.status} " +
                        "versionCheck=${check.versionStatus} liveTrafficMutation=false",
                )
                summary
            }
            result.onSuccess {
                runOnMainDispatcher {
                    if (!isAdded) return@runOnMainDispatcher
                    refreshSnapshot()
                    this@NetworkStatusPreferenceFragment.snackbar(getString(R.string.fobos_single_owner_manual_arm_armed)).show()
                }
            }
            result.onFailure {
                Logs.w("FOBOS single-owner manual arm failed", it)
                FobosDiagnostics.recordException("W", "FobosSingleOwnerManualArm", it)
                runOnMainDispatcher {
                    if (!isAdded) return@runOnMainDispatcher
                    this@NetworkStatusPreferenceFragment.snackbar(getString(R.string.fobos_single_owner_manual_arm_failed)).show()
                }
            }
        }
    }

    /**
     * Like disarmSingBoxGate: no dialog, no profile check, synchronous on the main thread.
     */
    private fun disarmSingleOwnerManualProof() {
        val summary = DataStore.fobosDisarmSingleOwnerManualProof()
        FobosDiagnostics.record("I", "FobosSingleOwnerManualArm", "Disarmed one-shot manual proof: $summary")
        refreshSnapshot()
        snackbar(getString(R.string.fobos_single_owner_manual_arm_disarmed)).show()
    }

    /**
     * The application context is taken on the main thread before launching, because requireContext
     * would throw if called after the fragment detaches.
     */
    private fun runUnifiedDiagnostics(source: String) {
        val appContext = requireContext().applicationContext
        // Running is marked before the launch; the work then ends with markReady on success or
        // clearRunning on failure.
        FobosDiagnosticsReportState.markRunning(source)
        snackbar(getString(R.string.fobos_diagnostics_probe_started)).show()
        runOnDefaultDispatcher {
            val result = runCatching {
                FobosDiagnostics.record(
                    "I",
                    "FobosUnifiedDiagnostics",
                    "Unified diagnostics started source=$source mode=full " +
                        "includes=quick,deep,full,libbox,battery,tls,dns,routing",
                )
                val report = FobosUnifiedDiagnostics.run(appContext, source)
                FobosDiagnostics.recordBlock("I", "FobosUnifiedDiagnostics", report)
                // markReady is reached only if the run and the block record both return; if either
                // throws, the failure path clears the running state instead.
                FobosDiagnosticsReportState.markReady(source)
            }
            result.onSuccess {
                runOnMainDispatcher {
                    if (!isAdded) return@runOnMainDispatcher
                    refreshSnapshot()
                    updateReadyDiagnosticsPreference()
                    this@NetworkStatusPreferenceFragment.snackbar(getString(R.string.fobos_diagnostics_probe_finished)).show()
                }
            }
            result.onFailure {
                Logs.w("FOBOS unified diagnostics failed", it)
                FobosDiagnostics.recordException("W", "FobosUnifiedDiagnostics", it)
                FobosDiagnosticsReportState.clearRunning()
                runOnMainDispatcher {
                    if (!isAdded) return@runOnMainDispatcher
                    this@NetworkStatusPreferenceFragment.snackbar(getString(R.string.fobos_diagnostics_probe_failed)).show()
                }
            }
        }
    }

    /**
     * It is called from refreshSnapshot and after sharing, so it must tolerate an unbound field.
     * The item is shown and enabled only while readyReport() is non-null.
     */
    private fun updateReadyDiagnosticsPreference() {
        if (!::readyDiagnostics.isInitialized) return
        val ready = FobosDiagnosticsReportState.readyReport() != null
        readyDiagnostics.isVisible = ready
        readyDiagnostics.isEnabled = ready
        readyDiagnostics.summary = getString(R.string.fobos_diagnostics_ready_summary)
    }

    /**
     * It only exports the stored report; no probe runs. The running state is cleared on both
     * outcomes before any main-thread hop, so the flag drops even if the fragment is gone.
     */
    private fun exportFobosDiagnostics(markRead: Boolean = false) {
        FobosDiagnosticsReportState.markRunning("network.readyDiagnosticsExport")
        snackbar(getString(R.string.fobos_diagnostics_export_started)).show()
        runOnDefaultDispatcher {
            val report = runCatching {
                FobosDiagnostics.record(
                    "I",
                    "FobosDiagnosticsExport",
                    "Fast debug report export requested; active probes are not run during export.",
                )
                // The File returned here is what onSuccess hands to shareFobosDiagnostics.
                FobosDiagnostics.exportReport()
            }
            report
                .onSuccess { file ->
                    FobosDiagnosticsReportState.clearRunning()
                    runOnMainDispatcher {
                        if (!isAdded) return@runOnMainDispatcher
                        shareFobosDiagnostics(file, markRead = markRead)
                    }
                }
                .onFailure {
                    Logs.w("Failed to export FOBOS diagnostic report", it)
                    FobosDiagnostics.recordException("W", "FobosDiagnosticsExport", it)
                    FobosDiagnosticsReportState.clearRunning()
                    runOnMainDispatcher {
                        if (!isAdded) return@runOnMainDispatcher
                        this@NetworkStatusPreferenceFragment.snackbar(getString(R.string.fobos_diagnostics_export_failed)).show()
                    }
                }
        }
    }

    /**
     * The report is marked read only after startDiagnosticsReportShare returns without throwing;
     * the ready item is then re-evaluated against the new state.
     */
    private fun shareFobosDiagnostics(report: File, markRead: Boolean = false) {
        runCatching {
            // Throws for a file outside the FileProvider's paths, which lands in onFailure below.
            startDiagnosticsReportShare(report)
            if (markRead) FobosDiagnosticsReportState.markRead()
            updateReadyDiagnosticsPreference()
        }.onFailure {
            Logs.w("Failed to share FOBOS diagnostic report", it)
            // A share failure only shows a snackbar and a log line, with no FobosDiagnostics
            // record, unlike an export failure.
            snackbar(getString(R.string.fobos_diagnostics_export_failed)).show()
        }
    }
}
