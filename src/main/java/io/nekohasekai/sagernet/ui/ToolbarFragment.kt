package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R

/**
 * A screen shown in MainActivity's fragment holder. Its layout has a toolbar with the id `toolbar`.
 */
open class ToolbarFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
    }

    /** Keys MainActivity did not handle; true when this screen used the key. */
    open fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = false
}
