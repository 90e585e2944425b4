package io.nekohasekai.sagernet.ui

import android.content.ClipboardManager
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.TrafficStats
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutProfileBinding
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.utils.FobosDiagnostics
import io.nekohasekai.sagernet.utils.FobosDiagnosticsReportState
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The home screen: one page per group listing its profiles, the selected one marked. Tapping a
 * profile selects it. The toolbar menu imports (clipboard, token, file), resets caches, shares the
 * diagnostics report and clears the account.
 */
class ConfigurationFragment : ToolbarFragment(R.layout.layout_configuration),
    Toolbar.OnMenuItemClickListener, ProfileManager.Listener {

    lateinit var adapter: GroupPagerAdapter
    lateinit var groupPager: ViewPager2
    lateinit var tabLayout: TabLayout

    /** Set by a screen that only picks a profile; the page then does not change the selected group. */
    var select = false

    /** The selected profile (DataStore.selectedProxy), null when none is stored. */
    val selectedItem: ProxyEntity?
        get() = DataStore.selectedProxy.takeIf { it > 0L }?.let { SagerDatabase.proxyDao.getById(it) }

    /** The group on screen becomes the selected group. */
    val updateSelectedCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            val group = adapter.groupList.getOrNull(position) ?: return
            if (DataStore.selectedGroup != group.id) DataStore.selectedGroup = group.id
        }
    }

    /** The last traffic totals the service reported, by profile id. */
    private val trafficStats = ConcurrentHashMap<Long, TrafficStats>()

    private val importFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runOnDefaultDispatcher { importFileTask(this@ConfigurationFragment, uri) }
    }

    /** The bound service of the hosting MainActivity, null while not connected. */
    private val service: ISagerNetService?
        get() = (activity as? MainActivity)?.connection?.service

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back leaves the app from the home screen; the other screens enable the callback.
        (requireActivity() as? MainActivity)?.onBackPressedCallback?.isEnabled = false
        toolbar.inflateMenu(R.menu.configuration_menu)
        toolbar.setOnMenuItemClickListener(this)

        groupPager = view.findViewById(R.id.group_pager)
        tabLayout = view.findViewById(R.id.tab_layout)
        adapter = GroupPagerAdapter()
        groupPager.adapter = adapter
        TabLayoutMediator(tabLayout, groupPager) { tab, position ->
            tab.text = adapter.groupList.getOrNull(position)?.name
        }.attach()

        ProfileManager.addListener(this)
        updateSubscriptionSubtitle()
        // Loaded here on the main thread, before onResume may create the managed profile, so the
        // two never both create the ungrouped group.
        ReloadGroupsTask(this, adapter, true).run()
        runOnDefaultDispatcher {
            refreshFobosServersQuietly()
        }
    }

    override fun onResume() {
        super.onResume()
        runOnDefaultDispatcher {
            resumeEnsureManagedProfile()
        }
    }

    override fun onDestroyView() {
        ProfileManager.removeListener(this)
        super.onDestroyView()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_import_clipboard -> {
                val text = clipboardText()
                runOnDefaultDispatcher { importText(text) }
            }
            R.id.action_import_token -> {
                val text = clipboardText()
                runOnDefaultDispatcher { importTokenFromText(text) }
            }
            R.id.action_import_file -> importFile.launch(arrayOf("*/*"))
            R.id.action_reset_runtime_caches -> {
                val service = service
                runOnDefaultDispatcher { resetRuntimeCachesFromToolbar(service) }
            }
            R.id.action_share_diagnostics -> runOnDefaultDispatcher {
                runCatching { FobosDiagnostics.exportReport() }.onSuccess { report ->
                    onMainDispatcher { ShareDiagnosticsReportTask(this@ConfigurationFragment, report).run() }
                }.onFailure {
                    Logs.w("Failed to export FOBOS diagnostic report", it)
                    onMainDispatcher { exportDiagnosticsFailedSnackbar(this@ConfigurationFragment) }
                }
            }
            R.id.action_clear_account -> {
                val service = service
                runOnDefaultDispatcher { ClearAccountTask(service, this@ConfigurationFragment).run() }
            }
            else -> return false
        }
        return true
    }

    private fun clipboardText(): String {
        val clip = requireContext().getSystemService(ClipboardManager::class.java)?.primaryClip
        if (clip == null || clip.itemCount == 0) return ""
        return clip.getItemAt(0).coerceToText(requireContext()).toString()
    }

    /** English or Russian by the app's language. */
    fun appText(en: String, ru: String): String =
        if (resources.configuration.locales[0].language == "ru") ru else en

    suspend fun import(proxies: List<AbstractBean>) {
        finishImportProxies(this, proxies)
    }

    /** Stores the profiles in the import group; the list shows them through [onAdd]. */
    suspend fun finishImport(proxies: List<AbstractBean>) {
        val targetGroup = DataStore.selectedGroupForImport()
        for (proxy in proxies) {
            ProfileManager.createProfile(targetGroup, proxy)
        }
        onMainDispatcher {
            if (isAdded) {
                snackbar(resources.getQuantityString(R.plurals.added, proxies.size, proxies.size)).show()
            }
        }
    }

    /** Shares the exported report through the app's FileProvider; it then counts as read. */
    fun shareReadyDiagnosticsReport(report: File) {
        runCatching {
            startDiagnosticsReportShare(report)
            FobosDiagnosticsReportState.markRead()
        }.onFailure {
            Logs.w("Failed to share FOBOS diagnostic report", it)
            exportDiagnosticsFailedSnackbar(this)
        }
    }

    /** Marks the profile selected; a running service reloads with it. */
    fun selectProfile(profileId: Long) {
        val last = DataStore.selectedProxy
        if (last == profileId) return
        DataStore.selectedProxy = profileId
        adapter.notifyProfile(last)
        adapter.notifyProfile(profileId)
        if (SagerNet.started) SagerNet.reloadService()
    }

    fun refreshProfileTraffic(profileId: Long, stats: TrafficStats) {
        trafficStats[profileId] = stats
        runOnMainDispatcher {
            if (view != null) adapter.notifyProfile(profileId)
        }
    }

    fun refreshProfile(profileId: Long) {
        runOnMainDispatcher {
            if (view == null) return@runOnMainDispatcher
            val profile = SagerDatabase.proxyDao.getById(profileId)
            adapter.profileAdapters.values.forEach { it.refresh(profileId, profile) }
        }
    }

    fun refreshGroup(groupId: Long) {
        runOnMainDispatcher {
            if (view == null) return@runOnMainDispatcher
            val page = adapter.profileAdapters[groupId]
            if (page != null && adapter.groupList.any { it.id == groupId }) {
                page.reload()
            } else {
                runOnDefaultDispatcher { ReloadGroupsTask(this@ConfigurationFragment, adapter, false).run() }
            }
        }
    }

    override suspend fun onAdd(profile: ProxyEntity) {
        refreshGroup(profile.groupId)
    }

    override suspend fun onUpdated(profileId: Long) {
        refreshProfile(profileId)
    }

    /** One page per group; each page is a list of the group's profiles. */
    inner class GroupPagerAdapter : RecyclerView.Adapter<GroupPagerAdapter.GroupHolder>() {

        var groupList: List<ProxyGroup> = emptyList()
        var selectedGroupIndex = 0
        val profileAdapters = HashMap<Long, ProfileAdapter>()

        inner class GroupHolder(val list: RecyclerView) : RecyclerView.ViewHolder(list)

        override fun getItemCount() = groupList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupHolder {
            val list = RecyclerView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                layoutManager = LinearLayoutManager(parent.context)
            }
            return GroupHolder(list)
        }

        override fun onBindViewHolder(holder: GroupHolder, position: Int) {
            val groupId = groupList[position].id
            val page = profileAdapters.getOrPut(groupId) { ProfileAdapter(groupId) }
            page.reload()
            holder.list.adapter = page
        }

        fun notifyProfile(profileId: Long) {
            profileAdapters.values.forEach { it.notifyProfile(profileId) }
        }
    }

    inner class ProfileAdapter(val groupId: Long) : RecyclerView.Adapter<ProfileHolder>() {

        var profiles: List<ProxyEntity> = emptyList()

        fun reload() {
            profiles = SagerDatabase.proxyDao.getByGroup(groupId)
            notifyDataSetChanged()
        }

        /** A profile that left the group, or was deleted, reloads the page. */
        fun refresh(profileId: Long, profile: ProxyEntity?) {
            val index = profiles.indexOfFirst { it.id == profileId }
            if (index < 0) {
                if (profile?.groupId == groupId) reload()
                return
            }
            if (profile == null || profile.groupId != groupId) return reload()
            profiles = profiles.toMutableList().also { it[index] = profile }
            notifyItemChanged(index)
        }

        fun notifyProfile(profileId: Long) {
            val index = profiles.indexOfFirst { it.id == profileId }
            if (index >= 0) notifyItemChanged(index)
        }

        override fun getItemCount() = profiles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProfileHolder(
            LayoutProfileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

        override fun onBindViewHolder(holder: ProfileHolder, position: Int) {
            holder.bind(profiles[position])
        }
    }

    inner class ProfileHolder(val binding: LayoutProfileBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(profile: ProxyEntity) {
            binding.profileName.text = profile.displayName()
            binding.profileType.text = profile.displayType()
            binding.profileAddress.text = profile.requireBean().displayAddress()
            val stats = trafficStats[profile.id]
            binding.trafficText.text = if (stats == null) "" else getString(
                R.string.configuration_profile_traffic,
                Formatter.formatFileSize(binding.root.context, stats.txTotal),
                Formatter.formatFileSize(binding.root.context, stats.rxTotal),
            )
            binding.selectedView.visibility =
                if (profile.id == DataStore.selectedProxy) View.VISIBLE else View.INVISIBLE
            binding.content.setOnClickListener { selectProfile(profile.id) }
        }
    }
}

/** The texts of the token import dialog, in English and Russian (see [ConfigurationFragment.appText]). */
object ConfigText {
    const val importManagedOnly = "Managed profile import"
    const val importManagedOnlyRu = "Импорт управляемого профиля"
    const val fobosTokenSaved = "FOBOS: token saved, the profile is ready. Connect."
    const val fobosTokenSavedRu = "FOBOS: токен сохранён, профиль готов. Подключайся."
    const val fobosTokenInvalid = "FOBOS: the token is invalid."
    const val fobosTokenInvalidRu = "FOBOS: токен недействителен."
}
