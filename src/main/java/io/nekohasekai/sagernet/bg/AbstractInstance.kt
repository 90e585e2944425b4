package io.nekohasekai.sagernet.bg

/**
 * A core process or instance that the service launches and closes.
 */
interface AbstractInstance : AutoCloseable {

    fun launch()

    override fun close()
}
