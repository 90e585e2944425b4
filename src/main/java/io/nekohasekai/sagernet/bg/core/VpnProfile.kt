/*
 * Identifies a profile by id; SingBoxCoreManager fails to start when proxy is null.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.sagernet.database.ProxyEntity

data class VpnProfile(
    val id: Long,
    val name: String = "",
    val backendHint: FobosCoreBackend? = null,
    val proxy: ProxyEntity? = null,
)
