package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.snackbar

/** FOBOS — снэкбар ошибки импорта файла (сообщение динамическое, не локализуется). */
internal fun importFileErrorSnackbar(fragment: ConfigurationFragment, e: Exception) {
    // Touches the UI, so importFileTask calls it through onMainDispatcher.
    fragment.snackbar(e.readableMessage).show()
}
