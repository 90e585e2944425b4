/*
 * Hands a parsed bean to the activity's common profile-import finishing step.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.fmt.AbstractBean

internal suspend fun MainActivity.importBean(bean: AbstractBean) {
    finishImportProfile(bean)
}
