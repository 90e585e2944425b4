package io.nekohasekai.sagernet.ui

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutAppsBinding
import io.nekohasekai.sagernet.databinding.LayoutAppsItemBinding
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/**
 * Per-app routing: the installed apps, each toggled into [DataStore.individual] (one package name a
 * line), and the mode chips: proxy only these apps, bypass them, or off. With [EXTRA_DIRECT_ONLY]
 * the list is the direct (bypass) list and the mode stays bypass.
 */
class AppManagerActivity : ThemedActivity() {

    companion object {
        const val EXTRA_DIRECT_ONLY = "io.nekohasekai.sagernet.extra.DIRECT_ONLY"
    }

    private class App(val info: ApplicationInfo, val label: String)

    private lateinit var binding: LayoutAppsBinding
    private val selected = linkedSetOf<String>()
    private var apps: List<App> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent.getBooleanExtra(EXTRA_DIRECT_ONLY, false)) {
            DataStore.proxyApps = true
            DataStore.bypass = true
            binding.bypassGroup.isVisible = false
        } else {
            when {
                !DataStore.proxyApps -> binding.appProxyModeDisable
                DataStore.bypass -> binding.appProxyModeBypass
                else -> binding.appProxyModeOn
            }.isChecked = true
            binding.appProxyModeOn.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    DataStore.proxyApps = true
                    DataStore.bypass = false
                }
            }
            binding.appProxyModeBypass.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    DataStore.proxyApps = true
                    DataStore.bypass = true
                }
            }
            binding.appProxyModeDisable.setOnCheckedChangeListener { _, checked ->
                if (checked) DataStore.proxyApps = false
            }
        }

        selected += DataStore.individual.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = AppsAdapter()
        binding.loading.isVisible = true
        runOnDefaultDispatcher {
            // Chosen apps first, then by name; this app itself is not listed.
            val loaded = packageManager.getInstalledApplications(0)
                .filter { it.packageName != packageName }
                .map { App(it, it.loadLabel(packageManager).toString()) }
                .sortedWith(compareBy<App> { it.info.packageName !in selected }.thenBy { it.label.lowercase() })
            onMainDispatcher {
                apps = loaded
                binding.list.adapter?.notifyDataSetChanged()
                binding.loading.isVisible = false
            }
        }
    }

    private fun toggle(packageName: String, on: Boolean) {
        if (on) selected += packageName else selected -= packageName
        DataStore.individual = selected.joinToString("\n")
    }

    private inner class AppsAdapter : RecyclerView.Adapter<AppHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AppHolder(LayoutAppsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = apps.size

        override fun onBindViewHolder(holder: AppHolder, position: Int) = holder.bind(apps[position])
    }

    private inner class AppHolder(val item: LayoutAppsItemBinding) : RecyclerView.ViewHolder(item.root) {
        fun bind(app: App) {
            val name = app.info.packageName
            item.title.text = app.label
            item.desc.text = name
            item.itemicon.setImageDrawable(app.info.loadIcon(packageManager))
            item.itemcheck.setOnCheckedChangeListener(null)
            item.itemcheck.isChecked = name in selected
            item.itemcheck.setOnCheckedChangeListener { _, checked -> toggle(name, checked) }
            item.root.setOnClickListener { item.itemcheck.toggle() }
        }
    }
}
