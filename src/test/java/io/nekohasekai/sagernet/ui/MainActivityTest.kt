package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.AppStats
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.utils.FobosDiagnosticsReportState
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity in its host: the service bound, the drawer, links, the FAB and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as SagerNet
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "never: $what; on screen: ${texts(activity.window.decorView)}" }
            // Snackbars and layout wait for the clock, which only moves when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun texts(view: View?): List<String> = when {
        view?.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(res: Int, vararg args: Any) =
        (if (args.isEmpty()) app.getString(res) else app.getString(res, *args)) in texts(activity.window.decorView)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun press(button: Int) {
        dialog()!!.getButton(button).performClick()
        idle()
    }
    private fun dialogShows(text: String) = dialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) }
        ?.any { text in it } == true

    private fun launch(intent: Intent? = null) {
        val service = Robolectric.buildService(VpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnService::class.java), service.onBind(Intent(Action.SERVICE)),
        )
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The home screen makes the managed profile and selects it in the background.
        waitUntil("managed profile") { DataStore.selectedProxy > 0L }
        shadowOf(app).clearNextStartedActivities()
    }

    private fun holder() = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)
    private fun nav(id: Int) {
        activity.onNavigationItemSelected(activity.navigation.menu.findItem(id))
        idle()
    }

    private inline fun <reified T : PreferenceFragmentCompat> prefs(): T {
        val screen = holder()!!
        return (screen.childFragmentManager.findFragmentById(R.id.settings)
            ?: activity.supportFragmentManager.findFragmentById(R.id.settings)) as T
    }

    @Before
    fun setUp() {
        SagerNet.started = false
        // Material's snackbar queue is a process-wide singleton: a snackbar left showing by an
        // earlier test class would keep every later one queued behind it.
        Class.forName("com.google.android.material.snackbar.SnackbarManager")
            .getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        // A test that failed half-way may leave the activity unable to close cleanly.
        runCatching { controller.pause().stop().destroy() }
    }

    @Test
    fun startsBoundOnConfigurationAndEachDrawerScreenOpens() {
        launch()
        assertTrue(holder() is ConfigurationFragment)
        assertEquals(View.VISIBLE, activity.binding.fab.visibility)
        assertEquals(app.getString(R.string.service_button_connect), activity.binding.fab.contentDescription)
        for ((id, type) in listOf(
            R.id.nav_network_status to NetworkStatusFragment::class.java,
            R.id.nav_settings to SettingsFragment::class.java,
            R.id.nav_whitelist to WhitelistFragment::class.java,
            R.id.nav_trust_center to TrustCenterFragment::class.java,
        )) {
            nav(id)
            assertEquals(type, holder()!!.javaClass)
            assertEquals(View.GONE, activity.binding.fab.visibility)
            // Back leads home, and on the home screen back is no longer caught.
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            assertTrue(holder() is ConfigurationFragment)
            assertFalse(activity.onBackPressedCallback.isEnabled)
        }
        // Recreated on the home screen, the FAB comes back when the drawer closes.
        controller.recreate()
        activity.binding.drawerLayout.openDrawer(GravityCompat.START, false)
        activity.binding.drawerLayout.closeDrawer(GravityCompat.START, false)
        idle()
        assertEquals(View.VISIBLE, activity.binding.fab.visibility)
    }

    @Test
    fun drawerActions() {
        launch()
        // No signed answer from the update server (none is reachable): no update is offered.
        nav(R.id.nav_fobos_update)
        waitUntil("no update") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.fobos_update_none_short) }

        nav(R.id.nav_fobos_killswitch)
        assertTrue(dialogShows(app.getString(R.string.fobos_killswitch_body)))
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(app).nextStartedActivity.action)

        nav(R.id.nav_fobos_location)
        waitUntil("no servers") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.fobos_location_none) }
    }

    @Test
    fun naiveLinkAsksAndCreatesProfileInImportGroup() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("naive+https://user:secret@127.0.0.1:4443#Home")))
        waitUntil("import dialog") { dialogShows("Home") }
        press(DialogInterface.BUTTON_POSITIVE)
        val group = DataStore.selectedGroupForImport()
        fun imported() = SagerDatabase.proxyDao.getByGroup(group).map { it.requireBean() as NaiveBean }
            .filter { it.name == "Home" }
        waitUntil("profile") { imported().isNotEmpty() }
        val bean = imported().single()
        assertEquals("127.0.0.1" to 4443, bean.serverAddress to bean.serverPort)
        waitUntil("added") { app.resources.getQuantityString(R.plurals.added, 1, 1) in texts(activity.window.decorView) }
    }

    @Test
    fun subscriptionLinkCreatesGroupAndBadUrlsAreIgnored() {
        launch()
        fun open(link: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        open("foboslink://subscription?url=" + Uri.encode("http://sub.example/list") + "&name=Plain")
        open("foboslink://subscription?url=" + Uri.encode("https://sub.example/a\nb") + "&name=Broken")
        Thread.sleep(300)
        idle()
        assertFalse(dialogShows(app.getString(R.string.subscription_import_message, "Plain")))
        assertFalse(dialogShows(app.getString(R.string.subscription_import_message, "Broken")))

        open("foboslink://subscription?url=" + Uri.encode("https://sub.example/list") + "&name=Mine")
        waitUntil("subscription dialog") { dialogShows(app.getString(R.string.subscription_import_message, "Mine")) }
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("group") { SagerDatabase.groupDao.allGroups().any { it.name == "Mine" } }
        val groups = SagerDatabase.groupDao.allGroups()
        assertEquals("https://sub.example/list", groups.single { it.name == "Mine" }.subscription!!.link)
        assertFalse(groups.any { it.name == "Plain" || it.name == "Broken" })
    }

    @Test
    fun tokenLinkIsCheckedAndItsRefusalShown() {
        launch()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fobos://token/FBS1.forged.token")))
        waitUntil("token question") { dialogShows("Применить токен") }
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("refusal") { dialogShows("Токен недействителен") }
        assertEquals("", DataStore.fobosRemoteToken)
    }

    @Test
    fun fabStartsAndStopsService() {
        launch()
        activity.binding.fab.performClick()
        idle()
        assertEquals(VpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        activity.stateChanged(BaseService.State.Connected, "p", null)
        assertEquals(app.getString(R.string.service_button_stop), activity.binding.fab.contentDescription)
        assertTrue(shown(R.string.stats_connected))
        activity.binding.fab.performClick()
        assertEquals(Action.CLOSE, shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun perAppStatsReachTrafficScreen() {
        launch()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, TrafficFragment()).commitNow()
        activity.statsUpdated(listOf(AppStats(app.applicationInfo.uid, 3, 1, 1000, 2000)))
        waitUntil("row") { app.getString(R.string.traffic_tcp, 3) in texts(activity.window.decorView) }
        activity.stateChanged(BaseService.State.Stopped, null, null)
        idle()
        assertFalse(app.getString(R.string.traffic_tcp, 3) in texts(activity.window.decorView))
    }

    @Test
    fun whitelistSwitchesAndCustomApps() {
        launch()
        nav(R.id.nav_whitelist)
        val whitelist = prefs<WhitelistPreferenceFragment>()
        val banks = whitelist.findPreference<SwitchPreference>("fobosDirectBanks")!!
        val before = DataStore.fobosDirectBanks
        banks.performClick()
        assertEquals(!before, DataStore.fobosDirectBanks)

        DataStore.proxyApps = false
        whitelist.findPreference<Preference>("fobos.whitelist.customApps")!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AppManagerActivity::class.java.name, started.component!!.className)
        assertTrue(DataStore.proxyApps && DataStore.bypass)

        // The app manager lists an installed app; switching it on puts it on the direct list.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.bank"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.bank"; name = "Bank" }
        })
        DataStore.individual = ""
        val apps = Robolectric.buildActivity(AppManagerActivity::class.java, started).setup().get()
        val list = apps.findViewById<RecyclerView>(R.id.list)
        waitUntil("apps") { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        assertEquals(View.GONE, apps.findViewById<View>(R.id.bypassGroup).visibility)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { "org.example.bank" in texts(it) }
        row.performClick()
        assertEquals("org.example.bank", DataStore.individual)
    }

    @Test
    fun networkStatusRefreshAndGate() {
        launch()
        nav(R.id.nav_network_status)
        val status = prefs<NetworkStatusPreferenceFragment>()
        status.findPreference<Preference>("fobos.network.refresh")!!.performClick()
        waitUntil("refreshed") { shown(R.string.fobos_network_status_refreshed) }

        // No profile: nothing to arm.
        val managed = DataStore.selectedProxy
        DataStore.selectedProxy = 0L
        DataStore.currentProfile = 0L
        DataStore.startedProfile = 0L
        status.findPreference<Preference>("fobos.network.armSingBoxGate")!!.performClick()
        waitUntil("invalid profile") { shown(R.string.fobos_sing_box_gate_invalid_profile) }

        // With the managed profile it asks, checks the config and, with no sing-box binary here, refuses.
        DataStore.selectedProxy = managed
        status.findPreference<Preference>("fobos.network.armSingBoxGate")!!.performClick()
        assertTrue(dialogShows(app.getString(R.string.fobos_sing_box_gate_arm_confirm, DataStore.selectedProxy)))
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("gate refused") { shown(R.string.fobos_sing_box_gate_failed) }
        assertFalse(DataStore.fobosSingBoxRuntimeAllowedForProfile(DataStore.selectedProxy))

        status.findPreference<Preference>("fobos.network.disarmSingBoxGate")!!.performClick()
        waitUntil("disarmed") { shown(R.string.fobos_sing_box_gate_disarmed) }
    }

    @Test
    fun settingsUnifiedDiagnosticsAndTrustCenterRefresh() {
        launch()
        nav(R.id.nav_settings)
        val settings = prefs<SettingsPreferenceFragment>()
        val ready = settings.findPreference<Preference>("fobos.settings.readyDiagnostics")!!
        FobosDiagnosticsReportState.markRead()
        settings.updateReadyDiagnosticsPreference()
        assertFalse(ready.isVisible)
        settings.findPreference<Preference>("fobos.settings.unifiedDiagnostics")!!.performClick()
        waitUntil("diagnostics finished") { shown(R.string.fobos_diagnostics_probe_finished) }
        assertTrue(ready.isVisible)
        // The ready report goes out through the chooser and is then read.
        ready.performClick()
        waitUntil("shared") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        assertNull(FobosDiagnosticsReportState.readyReport())

        settings.findPreference<Preference>("fobos.settings.customRootCa")!!.performClick()
        assertTrue(dialogShows(app.packageName))

        nav(R.id.nav_trust_center)
        prefs<TrustCenterPreferenceFragment>().findPreference<Preference>("fobos.trust.refresh")!!.performClick()
        waitUntil("trust refreshed") { shown(R.string.fobos_trust_refreshed) }
    }

    @Test
    fun routeAlertsAndMissingPlugin() {
        launch()
        activity.routeAlert(0, "rule-a")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("rule-a"))
        activity.routeAlert(2, "rule-b")
        assertTrue(dialogShows(app.getString(R.string.location_disabled)))
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)

        activity.missingPlugin("p", "shadowsocks-nosuch")
        waitUntil("unknown plugin") { shown(R.string.plugin_unknown, "nosuch") }
        activity.missingPlugin("Work", "shadowsocks-obfs-local")
        assertTrue(dialogShows(app.getString(R.string.profile_requiring_plugin, "Work", app.getString(R.string.plugin_obfs_local))))
    }
}
