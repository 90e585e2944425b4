/*
 * Keeps no state: every method body is empty and queryStats always returns 0, so nothing loaded or
 * started has any effect.
 */
package welletor

class V2RayInstance {

    fun setStatusUpdateListener(tag: String, listener: ObservatoryStatusUpdateListener) {}

    fun queryStats(tag: String, direct: String): Long {
        return 0
    }

    fun loadConfig(content: String) {}

    fun updateStatus(label: String, status: ByteArray) {}

    fun start() {}

    fun close() {}

    fun withLocalResolver(resolver: LocalResolver?) {}

    fun withProtect(protectPath: String) {}
}
