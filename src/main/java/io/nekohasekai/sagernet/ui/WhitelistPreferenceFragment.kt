/*
 * Settings screen for direct-routing categories, problem sites and custom direct apps, backed by
 * DataStore.configurationStore. Changing any of the six category switches or the problem-sites
 * text calls needReload and accepts the change. The custom-apps entry opens AppManagerActivity in
 * direct-only mode. updateSummaries fills the status lines from DataStore and the routing tables
 * at creation and on each resume.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.takisoft.preferencex.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosAdaptiveRouteStore
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.ktx.needReload

class WhitelistPreferenceFragment : PreferenceFragmentCompat() {

    private lateinit var status: Preference
    private lateinit var customApps: Preference

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        DataStore.initGlobal()
        addPreferencesFromResource(R.xml.fobos_whitelist_preferences)

        // Each of these keys must exist in the XML as a SwitchPreference, since the !! lookup
        // throws otherwise; the problem-sites lookup below uses ?. and tolerates its absence.
        listOf(
            "fobosRussianAppBypass",
            "fobosDirectRuServices",
            "fobosDirectBanks",
            "fobosDirectMarketplaces",
            "fobosDirectMedia",
            "fobosAdBlock",
        ).forEach { key ->
            findPreference<SwitchPreference>(key)!!.setOnPreferenceChangeListener { _, _ ->
                needReload()
                // Returning true lets the new value be stored.
                true
            }
        }
        findPreference<EditTextPreference>("fobosProblemSites")?.setOnPreferenceChangeListener { _, _ ->
            needReload()
            true
        }

        status = findPreference("fobos.whitelist.status")!!
        customApps = findPreference("fobos.whitelist.customApps")!!
        // Every click sets proxyApps and bypass to true before launching the picker with
        // EXTRA_DIRECT_ONLY set.
        customApps.setOnPreferenceClickListener {
            DataStore.proxyApps = true
            DataStore.bypass = true
            startActivity(
                Intent(activity, AppManagerActivity::class.java)
                    .putExtra(AppManagerActivity.EXTRA_DIRECT_ONLY, true)
            )
            true
        }
        updateSummaries()
    }

    override fun onResume() {
        super.onResume()
        // This skips the update if onCreatePreferencesFix has not yet assigned the lateinit
        // fields.
        if (::customApps.isInitialized) {
            updateSummaries()
        }
    }

    private fun updateSummaries() {
        // Only non-blank lines are counted, so "a\n\nb\n" counts as 2.
        val count = DataStore.individual.lineSequence().count { it.isNotBlank() }
        customApps.summary = if (count == 0) {
            getString(R.string.fobos_whitelist_custom_apps_empty)
        } else {
            getString(R.string.fobos_whitelist_custom_apps_count, count)
        }
        // Format arguments in order: enabled categories, total categories, direct domains,
        // built-in direct app packages and direct IPs.
        status.summary = getString(
            R.string.fobos_whitelist_status_summary,
            FobosRoutingDefaults.smartDirectCategoryStates.count { it.enabled },
            FobosRoutingDefaults.smartDirectCategoryStates.size,
            FobosRoutingDefaults.directDomains.size,
            FobosRoutingDefaults.builtInDirectAppPackages.size,
            FobosRoutingDefaults.directIps.size
        )
        // This line is optional and shows how many hosts were learned as needing proxy and how
        // many as direct.
        findPreference<Preference>("fobos.problemSites.status")?.summary = getString(
            R.string.fobos_problem_sites_status_summary,
            FobosAdaptiveRouteStore.getLearnedProxyHosts().size,
            FobosAdaptiveRouteStore.getLearnedDirectHosts().size
        )
    }
}
