package io.nekohasekai.sagernet.ktx

import android.content.Context
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.SagerNet

/** A dialog with the message and an OK button; call show() on it. */
fun Context.alert(text: String): MaterialAlertDialogBuilder =
    MaterialAlertDialogBuilder(this).setMessage(text).setPositiveButton(android.R.string.ok, null)

@JvmName("alertIn")
fun alert(context: Context, text: String): MaterialAlertDialogBuilder = context.alert(text)

/** A long snackbar on the fragment's view; call show() on it. */
fun Fragment.snackbar(text: CharSequence): Snackbar =
    Snackbar.make(requireView(), text, Snackbar.LENGTH_LONG)

@JvmName("snackbarIn")
fun snackbar(fragment: Fragment, text: CharSequence): Snackbar = fragment.snackbar(text)

/** After a setting that the running config uses changed: reload the service if it runs. */
fun Fragment.needReload() {
    if (SagerNet.started) SagerNet.reloadService()
}
