package io.nekohasekai.sagernet.widget

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomappbar.BottomAppBar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService

/**
 * The bottom bar under the connect button. It shows the service state in `status` and, while
 * connected, the upload and download speed in `tx` and `rx` (views of layout_main).
 */
class StatsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : BottomAppBar(context, attrs) {

    private var connected = false

    private fun text(id: Int): TextView? = rootView.findViewById(id)

    fun changeState(state: BaseService.State) {
        connected = state == BaseService.State.Connected
        text(R.id.status)?.setText(
            when (state) {
                BaseService.State.Connecting -> R.string.stats_connecting
                BaseService.State.Connected -> R.string.stats_connected
                BaseService.State.Stopping -> R.string.stats_stopping
                else -> R.string.stats_not_connected
            }
        )
        val speedVisibility = if (connected) View.VISIBLE else View.GONE
        text(R.id.tx)?.visibility = speedVisibility
        text(R.id.rx)?.visibility = speedVisibility
        updateSpeed(0L, 0L)
    }

    /** Bytes per second of the running profile; ignored while not connected. */
    fun updateSpeed(txRate: Long, rxRate: Long) {
        if (!connected) return
        text(R.id.tx)?.text = context.getString(R.string.stats_tx, Formatter.formatFileSize(context, txRate))
        text(R.id.rx)?.text = context.getString(R.string.stats_rx, Formatter.formatFileSize(context, rxRate))
    }
}
