package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.snackbar

/** FOBOS — снэкбар «в файле не найдено ни одного прокси». */
internal fun noProxiesFoundSnackbar(fragment: ConfigurationFragment) {
    // Reached only when parsing yields nothing and the text is no subscription link.
    fragment.snackbar(fragment.getString(R.string.no_proxies_found_in_file)).show()
}
