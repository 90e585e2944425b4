package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The decorative "satellite" around the connect button. MainActivity keeps it transparent and only
 * stops its motion when the centre panel hides.
 */
class OrbitingSatelliteView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Stops any running motion and puts the view back at rest. */
    fun stopOrbit() {
        animate().cancel()
        clearAnimation()
        rotation = 0f
    }
}
