/*
 * Imports pasted text by trying three routes in order: parse it as raw proxies, accept a
 * single-line foboslink subscription link, or wrap a single-line HTTP or HTTPS URL into such a
 * link. Matching links are passed to MainActivity.importSubscription. A snackbar reports either no
 * match or any thrown exception.
 */
package io.nekohasekai.sagernet.ui

import androidx.core.net.toUri

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.isHTTPorHTTPSURL
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.snackbar

import welletor.Welletor

internal suspend fun ConfigurationFragment.importText(text: String) {
    try {
        val proxies = RawUpdater.parseRaw(text)
        // An empty or null parse result falls through to the link checks rather than importing
        // nothing.
        if (!proxies.isNullOrEmpty()) {
            import(proxies)
        } else if (!text.contains("\n") && !text.contains("\r") && text.startsWith(
                "foboslink://",
                true
            ) && text.substringAfter("://").startsWith("subscription?", true)
        ) {
            (requireActivity() as? MainActivity)?.importSubscription(text.toUri())
        } else if (!text.contains("\n") && !text.contains("\r") && isHTTPorHTTPSURL(text)) {
            // The plain URL is passed on as the url query parameter of a foboslink link with host
            // subscription.
            val subscriptionLink = Welletor.newURL("foboslink")
            subscriptionLink.host = "subscription"
            subscriptionLink.addQueryParameter("url", text)

            (requireActivity() as? MainActivity)?.importSubscription(subscriptionLink.getString().toUri())
        } else {
            onMainDispatcher {
                snackbar(
                    this@importText,
                    getString(R.string.no_proxies_found_in_clipboard)
                ).show()
            }
        }

    } catch (e: Exception) {
        Logs.w(e)
        // Snackbars go through onMainDispatcher because this suspend function may run off the main
        // thread.
        onMainDispatcher {
            snackbar(this@importText, e.readableMessage).show()
        }
    }
}
