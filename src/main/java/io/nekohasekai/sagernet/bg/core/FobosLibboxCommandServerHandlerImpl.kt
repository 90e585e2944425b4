/*
 * Implements the libbox command server callbacks as inert stubs that ignore stop, reload, debug
 * messages and system-proxy toggles, with getSystemProxyStatus reporting null.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.SystemProxyStatus

internal class FobosLibboxCommandServerHandlerImpl : CommandServerHandler {

    override fun serviceStop() {
        // no-op
    }

    override fun serviceReload() {
        // no-op
    }

    override fun writeDebugMessage(message: String?) {
        // no-op
    }

    override fun getSystemProxyStatus(): SystemProxyStatus? {
        return null
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        // no-op
    }
}
