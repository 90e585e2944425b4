package io.nekohasekai.sagernet.fmt

import androidx.annotation.StringRes
import io.nekohasekai.sagernet.R

/**
 * The external plugins a profile can need, by the plugin name the core reports.
 */
enum class PluginEntry(val pluginId: String, @StringRes val nameId: Int) {
    ObfsLocal("obfs-local", R.string.plugin_obfs_local),
    V2RayPlugin("v2ray-plugin", R.string.plugin_v2ray_plugin);

    companion object {
        fun find(name: String): PluginEntry? = entries.find { it.pluginId == name }
    }
}
