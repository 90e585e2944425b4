package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.fmt.AbstractBean

/**
 * FOBOS: передаёт разобранные прокси в [ConfigurationFragment.finishImport].
 */
internal suspend fun finishImportProxies(fragment: ConfigurationFragment, proxies: List<AbstractBean>) {
    // Suspends until finishImport completes; callers must run in a coroutine.
    fragment.finishImport(proxies)
}
