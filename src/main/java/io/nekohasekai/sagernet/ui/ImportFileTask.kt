/*
 * Imports proxies from a user-picked content URI: a file whose display name ends in ".zip" has
 * every non-directory entry read as text, and any other file is read whole. Each text goes through
 * RawUpdater.parseRaw, and the collected beans go to fragment.import. If nothing parses, a
 * single-line foboslink subscription link or a lone http(s) URL is passed to
 * MainActivity.importSubscription; otherwise a "no proxies" snackbar appears. Any exception is
 * logged and shown as an error snackbar.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.provider.OpenableColumns

import androidx.core.net.toUri

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.isHTTPorHTTPSURL
import io.nekohasekai.sagernet.ktx.onMainDispatcher

import java.util.zip.ZipInputStream

import welletor.Welletor

/**
 * FOBOS: импорт прокси из выбранного файла (обычного или zip-архива).
 * Если прокси не найдено, а файл содержит одну ссылку на подписку, она импортируется как подписка.
 */
@SuppressLint("Recycle")
internal suspend fun importFileTask(fragment: ConfigurationFragment, file: Uri) {
    try {
        var text = ""
        val proxies = mutableListOf<AbstractBean>()
        // A null cursor gives a null name, which sends the file down the plain-text branch.
        val fileName = fragment.requireContext().contentResolver.query(file, null, null, null, null)?.use {
            it.moveToFirst()
            it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
        }
        if (fileName != null && fileName.endsWith(".zip")) {
            val zipInputStream = ZipInputStream(
                fragment.requireContext().contentResolver.openInputStream(file)!!
            )
            try {
                while (true) {
                    val nextEntry = zipInputStream.nextEntry ?: break
                    if (!nextEntry.isDirectory) {
                        // Each entry overwrites text, so the subscription fallback below sees only
                        // the last non-directory entry.
                        text = zipInputStream.bufferedReader().readText()
                        RawUpdater.parseRaw(text)?.let { proxies.addAll(it) }
                        zipInputStream.closeEntry()
                    }
                }
            } finally {
                // Close failures are swallowed so they cannot replace an exception thrown by the
                // loop.
                kotlin.runCatching {
                    zipInputStream.close()
                }
            }
        } else {
            text = fragment.requireContext().contentResolver.openInputStream(file)!!.use { 
                it.bufferedReader().readText()
            }
            RawUpdater.parseRaw(text)?.let { proxies.addAll(it) }
        }
        if (proxies.isEmpty()) {
            // Trimming drops a trailing newline, which would otherwise fail the single-line
            // checks.
            text = text.trim()
            // FOBOS: одну ссылку foboslink://subscription из файла импортируем как подписку.
            if (!text.contains("\n") && !text.contains("\r") &&
                text.startsWith("foboslink://", ignoreCase = true) &&
                text.substringAfter("://").startsWith("subscription?", ignoreCase = true)) {
                (fragment.requireActivity() as? MainActivity)?.importSubscription(text.toUri())
                // If the activity is not a MainActivity, nothing is imported, but the function
                // still returns here.
                return
            }
            // FOBOS: одиночный http(s)-URL оборачиваем в foboslink-ссылку на подписку.
            if (!text.contains("\n") && !text.contains("\r") && text.isHTTPorHTTPSURL()) {
                val subscriptionLink = Welletor.newURL("foboslink")
                subscriptionLink.host = "subscription"
                subscriptionLink.addQueryParameter("url", text)
                (fragment.requireActivity() as? MainActivity)?.importSubscription(subscriptionLink.getString().toUri())
                return
            }
            // Snackbars are shown from the main dispatcher because this suspend function may run
            // off the UI thread.
            onMainDispatcher {
                noProxiesFoundSnackbar(fragment)
            }
            return
        }
        fragment.import(proxies)
    } catch (e: Exception) {
        Logs.w(e)
        onMainDispatcher {
            importFileErrorSnackbar(fragment, e)
        }
    }
}
