/*
 * Runs the sing-box core through the libbox adapter and reports on it through the unified core
 * interface. start passes the config and tun descriptor to the adapter. Only when the adapter
 * reports a started core does it open a libbox command client that fills FobosLibboxStatsHolder,
 * which stats later reads. stop closes that client before stopping the adapter and resets the
 * recorded start state. The mutable fields are volatile so stats and diagnostic readers on other
 * threads see the latest writes.
 */
package io.nekohasekai.sagernet.bg.core

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.Libbox
import java.io.FileDescriptor

/**
 * Explicit sing-box/libbox core manager foundation.
 */
object FobosSingBoxCoreManager : FobosUnifiedVpnCore {

    override val backend: FobosCoreBackend
        get() = FobosCoreBackend.SING_BOX

    /**
     * Status interval given to the command client: one second, expressed in nanoseconds.
     */
    private const val STATS_INTERVAL_NS = 1_000_000_000L

    /**
     * Milliseconds the last successful start took, measured from entry into start; stop resets it
     * to 0.
     */
    @Volatile private var startedAtElapsedMs: Long = 0L
    @Volatile private var lastStartReason: String = "not-started"
    /**
     * At most one client is held; connectStatsClient drops any previous one before storing a new
     * one.
     */
    @Volatile private var statsClient: CommandClient? = null

    override fun start(tunFd: FileDescriptor, configJson: String): FobosCoreStartResult {
        val started = System.nanoTime()
        val result = try {
            FobosSingBoxLibboxAdapter.startVpnServiceOwnedLive(
                configJson,
                { tunFd },
                { false },
            )
        } catch (t: Throwable) {
            // If the adapter throws, start returns a failed result and opens no stats client, so
            // no client outlives a failed start.
            lastStartReason = "start-exception: ${t.message}"
            return FobosCoreStartResult(
                backend,
                false,
                elapsedMs(started),
                lastStartReason,
            )
        }

        lastStartReason = result.reason
        if (result.started) {
            startedAtElapsedMs = elapsedMs(started)
            connectStatsClient()
        }

        return FobosCoreStartResult(
            backend,
            result.started,
            elapsedMs(started),
            result.reason,
        )
    }

    override fun stop() {
        disconnectStatsClient()
        FobosSingBoxLibboxAdapter.stopVpnServiceOwnedLive("singbox-core-manager-stop")
        startedAtElapsedMs = 0L
        lastStartReason = "stopped"
    }

    override fun reload(configJson: String): Boolean {
        // Hot reload is not supported for this backend.
        return false
    }

    override fun alive(): Boolean = FobosSingBoxLibboxAdapter.vpnServiceOwnedLiveActive()

    override fun stats(): FobosCoreStats {
        val isAlive = alive()

        return FobosCoreStats(
            backend,
            isAlive,
            FobosLibboxStatsHolder.uplinkBytesPerSecond,
            FobosLibboxStatsHolder.downlinkBytesPerSecond,
            FobosLibboxStatsHolder.uplinkTotalBytes,
            FobosLibboxStatsHolder.downlinkTotalBytes,
            FobosLibboxStatsHolder.connectionsOut,
            when {
                // Source label: a live core whose command client has reported a connection gets
                // the client label, and any other live state gets the server label.
                !isAlive -> "singbox-not-running"
                FobosLibboxStatsHolder.connected -> "singbox-libbox-command-client"
                else -> "singbox-libbox-command-server"
            },
        )
    }

    private fun connectStatsClient() {
        // Best-effort: failures are ignored.
        runCatching {
            // Clearing the old client and the holder first keeps totals from the previous session
            // out of the new readings.
            disconnectStatsClient()
            FobosLibboxStatsHolder.reset()
            val options = CommandClientOptions().apply {
                statusInterval = STATS_INTERVAL_NS
                addCommand(1)
            }
            val client = Libbox.newCommandClient(
                FobosLibboxCommandClientHandlerImpl(),
                options,
            )
            client.connect()
            // The client is stored only after connect returns, so a failed connect leaves
            // statsClient null.
            statsClient = client
        }
    }

    private fun disconnectStatsClient() {
        val client = statsClient ?: return
        // The field is cleared before disconnect, so a throwing disconnect still leaves no client
        // recorded.
        statsClient = null
        runCatching {
            client.disconnect()
        }
        FobosLibboxStatsHolder.connected = false
    }

    fun diagnosticSummary(): String {
        val live = alive()
        return "fobosSingBoxCoreManager backend=${backend.id} " +
            "alive=$live startedAtElapsedMs=$startedAtElapsedMs " +
            "lastStartReason=${lastStartReason.oneLine()} stats=${stats().describe()}"
    }

    /**
     * Example: 2_500_000 ns elapsed gives 2 ms; a negative difference is clamped to 0.
     */
    private fun elapsedMs(startedNs: Long): Long =
        ((System.nanoTime() - startedNs) / 1_000_000L).coerceAtLeast(0L)

    private fun String.oneLine(): String =
        replace('\n', ' ').replace('\r', ' ').trim().ifBlank { "none" }
}
