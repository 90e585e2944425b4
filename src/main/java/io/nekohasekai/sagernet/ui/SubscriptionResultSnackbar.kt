package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.snackbar

/**
 * FOBOS: снэкбар результата сохранения токена подписки; при успехе обновляет подзаголовок,
 * ошибку показывает как есть.
 */
internal fun subscriptionResultSnackbar(fragment: ConfigurationFragment, err: String?) {
    // Only null means success; any non-null string, even empty, is shown as the error.
    if (err == null) {
        fragment.updateSubscriptionSubtitle()
        fragment.snackbar("FOBOS: токен сохранён — профиль создан, подключайся").show()
    } else {
        fragment.snackbar(err).show()
    }
}
