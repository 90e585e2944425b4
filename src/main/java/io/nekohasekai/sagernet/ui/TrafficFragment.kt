package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.AppStats
import io.nekohasekai.sagernet.databinding.LayoutTrafficItemBinding
import io.nekohasekai.sagernet.databinding.LayoutTrafficListBinding

/** Per-app traffic of the running service, busiest app first, as MainActivity receives it. */
class TrafficFragment : Fragment(R.layout.layout_traffic_list) {

    private var binding: LayoutTrafficListBinding? = null
    private val adapter = TrafficAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutTrafficListBinding.bind(view).apply {
            trafficList.layoutManager = LinearLayoutManager(requireContext())
            trafficList.adapter = adapter
        }
        emitStats(adapter.stats)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    fun emitStats(stats: List<AppStats>) {
        adapter.stats = stats.sortedByDescending { it.uplink + it.downlink }
        adapter.notifyDataSetChanged()
        val binding = binding ?: return
        binding.holder.isVisible = stats.isEmpty()
        binding.trafficList.isVisible = stats.isNotEmpty()
    }

    private class TrafficAdapter : RecyclerView.Adapter<TrafficHolder>() {
        var stats: List<AppStats> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            TrafficHolder(LayoutTrafficItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = stats.size

        override fun onBindViewHolder(holder: TrafficHolder, position: Int) = holder.bind(stats[position])
    }

    private class TrafficHolder(val binding: LayoutTrafficItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(stats: AppStats) {
            val context = binding.root.context
            val pm = context.packageManager
            // The uid's first package names the row; a uid without a package is shown by number.
            val info = pm.getPackagesForUid(stats.uid)?.firstOrNull()
                ?.let { runCatching { pm.getApplicationInfo(it, 0) }.getOrNull() }
            binding.label.text = info?.loadLabel(pm) ?: "uid ${stats.uid}"
            binding.desc.text = info?.packageName ?: stats.uid.toString()
            if (info != null) binding.icon.setImageDrawable(info.loadIcon(pm)) else binding.icon.setImageDrawable(null)
            binding.tcpConnections.text = context.getString(R.string.traffic_tcp, stats.tcpConnections)
            binding.udpConnections.text = context.getString(R.string.traffic_udp, stats.udpConnections)
            binding.trafficUplink.text =
                context.getString(R.string.traffic_uplink, Formatter.formatFileSize(context, stats.uplink))
            binding.trafficDownlink.text =
                context.getString(R.string.traffic_downlink, Formatter.formatFileSize(context, stats.downlink))
            // The rows have no actions.
            binding.menu.isVisible = false
        }
    }
}
