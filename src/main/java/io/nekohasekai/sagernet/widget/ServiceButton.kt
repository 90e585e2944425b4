package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.TooltipCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService

/**
 * The connect button: connect while stopped, connecting while the service starts or stops, stop
 * while connected. It has no text, so each icon comes with its word as description and tooltip.
 */
class ServiceButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FloatingActionButton(context, attrs) {

    fun changeState(state: BaseService.State, previous: BaseService.State, animate: Boolean) {
        val (icon, word) = when (state) {
            BaseService.State.Connecting, BaseService.State.Stopping ->
                R.drawable.ic_service_connecting to R.string.service_button_connecting
            BaseService.State.Connected -> R.drawable.ic_service_stop to R.string.service_button_stop
            else -> R.drawable.ic_service_connect to R.string.service_button_connect
        }
        setImageResource(icon)
        contentDescription = context.getString(word)
        TooltipCompat.setTooltipText(this, contentDescription)
        // A stopping service can be neither stopped nor started again until it has stopped.
        isEnabled = state != BaseService.State.Stopping
        if (animate && state != previous) {
            alpha = 0.4f
            animate().alpha(1f).start()
        }
    }
}
