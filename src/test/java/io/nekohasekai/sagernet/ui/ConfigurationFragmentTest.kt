package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.TrafficStats
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosDeployment
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.ktx.app
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ConfigurationFragmentTest {

    private val links = "naive+https://u:p@one.test:443#one\nnaive+https://u:p@two.test:443#two"

    /** Names content://import.files/<name> by its last segment; the content is registered per test. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out: $what")
    }

    private var controller: ActivityController<MainActivity>? = null

    /** Destroyed, so the screen leaves ProfileManager's listeners before the next test. */
    @After
    fun destroy() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun launch(): Pair<MainActivity, ConfigurationFragment> {
        // No service runs here: binding it fails, as when it is not installed.
        shadowOf(app).declareActionUnbindable(Action.SERVICE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        lateinit var fragment: ConfigurationFragment
        waitFor("home screen with the managed profile") {
            val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ConfigurationFragment
            if (f != null) fragment = f
            f?.view != null && managedId() > 0L && DataStore.selectedProxy == managedId()
        }
        return activity to fragment
    }

    private fun managedId() = SagerDatabase.groupDao.allGroups()
        .flatMap { SagerDatabase.proxyDao.getByGroup(it.id) }
        .firstOrNull { it.naiveBean?.name == FobosDeployment.DEFAULT_PROFILE_NAME }?.id ?: 0L

    private fun names() = SagerDatabase.groupDao.allGroups()
        .flatMap { SagerDatabase.proxyDao.getByGroup(it.id) }.map { it.displayName() }

    private fun menu(fragment: ConfigurationFragment, id: Int, clipboard: String? = null) {
        if (clipboard != null) app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("", clipboard))
        assertTrue(fragment.onMenuItemClick(fragment.toolbar.menu.findItem(id)))
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(activity: Activity, text: String) = texts(activity.window.decorView).any { it == text }

    private fun dialogShows(text: String) =
        ShadowDialog.getLatestDialog()?.let { it.isShowing && text in texts(it.window!!.decorView) } == true

    @Test
    fun listsGroupsAndSelectsTappedProfile() {
        val group = ProxyGroup(name = "Work")
        group.id = SagerDatabase.groupDao.createGroup(group)
        val other = runBlocking {
            ProfileManager.createProfile(group.id, NaiveBean().apply { name = "other"; serverAddress = "o.test"; serverPort = 443 })
        }
        val (activity, fragment) = launch()
        waitFor("the group page lists both profiles") {
            fragment.adapter.groupList.map { it.name } == listOf("Work") &&
                shown(activity, "other") && shown(activity, FobosDeployment.DEFAULT_PROFILE_NAME)
        }
        fun row(name: String): ConfigurationFragment.ProfileHolder {
            val pages = fragment.groupPager.getChildAt(0) as RecyclerView
            val list = (pages.findViewHolderForAdapterPosition(0) as ConfigurationFragment.GroupPagerAdapter.GroupHolder).list
            return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as ConfigurationFragment.ProfileHolder }
                .first { it.binding.profileName.text == name }
        }
        assertEquals(View.INVISIBLE, row("other").binding.selectedView.visibility)
        SagerNet.started = true
        try {
            row("other").binding.content.performClick()
        } finally {
            SagerNet.started = false
        }
        assertEquals(other.id, DataStore.selectedProxy)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Action.RELOAD })
        waitFor("the tapped row is marked, the other not") {
            row("other").binding.selectedView.visibility == View.VISIBLE &&
                row(FobosDeployment.DEFAULT_PROFILE_NAME).binding.selectedView.visibility == View.INVISIBLE
        }
        fragment.refreshProfileTraffic(other.id, TrafficStats(txTotal = 2048, rxTotal = 3072))
        val traffic = app.getString(
            R.string.configuration_profile_traffic,
            Formatter.formatFileSize(activity, 2048), Formatter.formatFileSize(activity, 3072),
        )
        waitFor("traffic text of the row") { row("other").binding.trafficText.text == traffic }
    }

    @Test
    fun importFromClipboard() {
        val (activity, fragment) = launch()
        menu(fragment, R.id.action_import_clipboard, links)
        waitFor("both links added") { names().containsAll(listOf("one", "two")) }
        waitFor("added snackbar") { shown(activity, app.resources.getQuantityString(R.plurals.added, 2, 2)) }

        menu(fragment, R.id.action_import_clipboard, "nothing here")
        waitFor("no proxies snackbar") { shown(activity, app.getString(R.string.no_proxies_found_in_clipboard)) }

        menu(fragment, R.id.action_import_clipboard, "https://sub.test/list")
        waitFor("subscription import dialog") { dialogShows(app.getString(R.string.subscription_import_message, "https://sub.test/list")) }
    }

    @Test
    fun importFromFileTextAndZip() {
        Robolectric.setupContentProvider(Files::class.java, "import.files")
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("a.txt")); it.write(links.lines()[1].toByteArray()); it.closeEntry()
        }
        val files = mapOf("list.txt" to links.lines()[0].toByteArray(), "list.zip" to zip.toByteArray(),
            "sub.txt" to "https://sub.test/list\n".toByteArray())
        for ((name, bytes) in files) shadowOf(app.contentResolver)
            .registerInputStreamSupplier(Uri.parse("content://import.files/$name")) { bytes.inputStream() }
        val (activity, fragment) = launch()
        for ((file, name) in listOf("list.txt" to "one", "list.zip" to "two")) {
            menu(fragment, R.id.action_import_file)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://import.files/$file")))
            waitFor("$file imported") { name in names() }
        }
        // A file holding one subscription link and its newline offers that subscription.
        menu(fragment, R.id.action_import_file)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://import.files/sub.txt")))
        waitFor("subscription import dialog") { dialogShows(app.getString(R.string.subscription_import_message, "https://sub.test/list")) }
    }

    @Test
    fun twoGroupsShowTheTabBar() {
        for (name in listOf("Work", "Home")) {
            val group = ProxyGroup(name = name).apply { id = SagerDatabase.groupDao.createGroup(this) }
            runBlocking { ProfileManager.createProfile(group.id, NaiveBean().apply { this.name = name; serverAddress = "o.test"; serverPort = 443 }) }
        }
        val (_, fragment) = launch()
        waitFor("both groups listed") { fragment.adapter.groupList.size == 2 }
        assertEquals(View.VISIBLE, fragment.tabLayout.visibility)
    }

    @Test
    fun refusedTokenIsReportedInvalid() {
        val (_, fragment) = launch()
        menu(fragment, R.id.action_import_token, "FBS1.bm90.c2ln")
        waitFor("invalid token dialog") { dialogShows(ConfigText.fobosTokenInvalid) }
        assertEquals("", DataStore.fobosRemoteToken)
    }

    @Test
    fun clearAccountEmptiesGroupsAndSelection() {
        val (activity, fragment) = launch()
        menu(fragment, R.id.action_clear_account)
        waitFor("account cleared") { shown(activity, app.getString(R.string.fobos_clear_account_done)) }
        assertEquals(emptyList<String>(), names())
        assertEquals(0L, DataStore.selectedProxy)
    }

    @Test
    fun resetCachesReportsDone() {
        val (activity, fragment) = launch()
        menu(fragment, R.id.action_reset_runtime_caches)
        waitFor("reset done") { shown(activity, app.getString(R.string.fobos_runtime_cache_reset_done)) }
    }

    @Test
    fun subtitleWithAndWithoutSubscription() {
        val (_, fragment) = launch()
        assertNull(fragment.toolbar.subtitle)
        DataStore.fobosRemoteToken = "FBS1.bm90.c2ln"
        fragment.updateSubscriptionSubtitle()
        assertEquals(app.getString(R.string.fobos_sub_expired), fragment.toolbar.subtitle)
    }
}
