package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar

/**
 * Base of the app's activities: registers [onBackPressedCallback] with the back dispatcher and
 * shows snackbars through [snackbarInternal], which a screen overrides to choose where they appear.
 */
abstract class ThemedActivity : AppCompatActivity() {

    open val onBackPressedCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedCallback?.let { onBackPressedDispatcher.addCallback(this, it) }
    }

    fun snackbar(@StringRes resId: Int): Snackbar = snackbar(getString(resId))

    fun snackbar(text: CharSequence): Snackbar = snackbarInternal(text)

    open fun snackbarInternal(text: CharSequence): Snackbar =
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
}
