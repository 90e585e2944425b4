/*
 * Watches a connected VPN session with two kinds of probe: a direct TCP connect to the profile's
 * remote server over the best underlying network, and an HTTPS request sent end to end through the
 * local SOCKS inbound. start launches one coroutine loop that runs these probes, reports results
 * to FobosRouteBrain and FobosQualityEngine, and counts consecutive degraded tunnel checks. As
 * those counts grow it escalates from a soft heal (refreshing the underlying network) to a hard
 * restart (stopping the service, sometimes after rotating to the next server). FobosRouteBrain
 * makes the final heal and restart decisions against cooldowns measured on
 * SystemClock.elapsedRealtime, and FobosBatteryGovernor scales the check cadence. The only state
 * shared outside the loop is the target rotation cursor and a two-thread daemon pool used for
 * time-bounded DNS lookups.
 */
package io.nekohasekai.sagernet.bg

import android.net.Network
import android.os.SystemClock
import io.nekohasekai.sagernet.bg.core.FobosServers
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosBatteryGovernor
import io.nekohasekai.sagernet.database.FobosQualityEngine
import io.nekohasekai.sagernet.database.FobosRouteBrain
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.utils.FobosNetworkPicker
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object FobosWatchdog {
    /**
     * Delay after start before the first probe, so that a freshly connected session is not judged
     * too early.
     */
    private const val START_GRACE_MS = 8_000L
    // Default full-path probe cadence; the actual delay is scaled by FobosBatteryGovernor.
    private const val CHECK_INTERVAL_MS = 40_000L
    /**
     * Base cadence used after a degraded pass. The governor's second argument marks it as a
     * failure-state delay.
     */
    private const val FAILURE_CHECK_INTERVAL_MS = 10_000L
    private const val TUNNEL_READ_TIMEOUT_MS = 6_000
    private const val TUNNEL_CONNECT_TIMEOUT_MS = 4_000
    private const val SERVER_CONNECT_TIMEOUT_MS = 4_000
    private const val SERVER_PROBE_INTERVAL_MS = 120_000L
    private const val SERVER_RESOLVE_TIMEOUT_MS = 1_500L
    private const val HEALTH_LOG_INTERVAL_MS = 120_000L
    private const val SLOW_TUNNEL_PROBE_MS = 3_500L
    private const val SLOW_SERVER_PROBE_MS = 1_000L
    /**
     * Escalation thresholds on consecutive degraded passes. One degraded pass allows a soft heal.
     * Three degraded passes, or two consecutive hard failures, allow a hard restart.
     * FobosRouteBrain still has the final say in each case.
     */
    private const val SOFT_HEAL_AFTER_TUNNEL_FAILURES = 1
    private const val HARD_RESTART_AFTER_HARD_TUNNEL_FAILURES = 2
    private const val HARD_RESTART_AFTER_TUNNEL_FAILURES = 3
    /**
     * Cooldowns are compared against observeNow minus the last action time. Because the
     * last-action times start at 0, the first comparison uses the full elapsedRealtime since boot.
     */
    private const val SOFT_HEAL_COOLDOWN_MS = 75_000L
    private const val SOFT_HEAL_VERIFY_DELAY_MS = 650L
    private const val HARD_RESTART_COOLDOWN_MS = 180_000L
    /**
     * Monotonic counter that picks which keepalive target is tried first on each probe. It is
     * atomic because warmupTunnelPath can run probeTunnel outside the loop.
     */
    private val tunnelTargetCursor = AtomicInteger(0)

    /**
     * Result of the direct server check. underlyingNetworkMissing is set only when no underlying
     * network could be picked, and the loop treats that case as "wait" rather than as a failure.
     */
    private data class ServerProbe(
        val ok: Boolean,
        val elapsedMs: Long,
        val details: String,
        val underlyingNetworkMissing: Boolean = false,
    )

    /**
     * Result of one tunnel probe. hardFailure marks a failure of the local SOCKS inbound itself: a
     * refused local connect, a rejected SOCKS method reply, or having no targets at all.
     */
    private data class TunnelProbe(
        val ok: Boolean,
        val elapsedMs: Long,
        val details: String,
        val hardFailure: Boolean = false,
    )

    /**
     * Daemon threads, so that a DNS lookup stuck past its timeout cannot keep the process alive.
     */
    private val serverResolveExecutor = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "fobos-watchdog-dns").apply { isDaemon = true }
    }

    /**
     * Tried in rotated order by probeTunnel. Every target is reached on port 443 with the given
     * path.
     */
    private val TUNNEL_KEEPALIVE_TARGETS = listOf(
        TunnelTarget("", "/generate_204"),
        TunnelTarget("connectivitycheck.gstatic.com", "/generate_204"),
        TunnelTarget("", "/generate_204"),
    )

    /**
     * Waits 400 ms, then runs one full tunnel probe. It returns true only if some target answered
     * 200 or 204 or gave a hard failure that still counted as ok. The loop uses it after a soft
     * heal to decide whether to clear the failure counters.
     */
    suspend fun warmupTunnelPath(reason: String): Boolean {
        kotlinx.coroutines.delay(400)
        val probe = probeTunnel()
        return if (probe.ok) {
            Logs.i("FOBOS Watchdog warmup ok after $reason: tunnel=${probe.details}")
            true
        } else {
            Logs.w("FOBOS Watchdog warmup failed after $reason: tunnel=${probe.details}")
            false
        }
    }

    /**
     * Runs until the coroutine is cancelled through the returned Job, until the service leaves the
     * Connected state, or until a hard restart breaks out after calling stopRunner.
     */
    fun start(service: BaseService.Interface): Job = GlobalScope.launch(Dispatchers.Default) {
        FobosRouteBrain.resetSession()
        delay(START_GRACE_MS)
        Logs.i("FOBOS Watchdog started in end-to-end tunnel mode; ${FobosBatteryGovernor.diagnostics().lineSequence().joinToString(" | ")}")

        // Loop-local counters: all three reset to 0 on any healthy pass, on a missing network, or
        // when both server and tunnel are down.
        var serverFailures = 0
        var tunnelFailures = 0
        var hardTunnelFailures = 0
        // Starting at minus the interval makes the first pass's elapsed time equal to now + 120 s,
        // so the server is probed immediately unless the governor scales the interval beyond that.
        var lastServerProbeAt = -SERVER_PROBE_INTERVAL_MS
        var lastHealthLogAt = 0L
        var lastDeferLogAt = 0L
        var lastServerOnlyLogAt = 0L
        var lastPathDegradedLogAt = 0L
        var lastSoftHealAt = 0L
        var lastHardRestartAt = 0L

        while (isActive && service.data.state == BaseService.State.Connected) {
            val now = SystemClock.elapsedRealtime()
            // Between full server probes, a synthetic ok result stands in. Its 0 ms elapsed time
            // keeps the slow-server log condition false.
            val serverProbeInterval = FobosBatteryGovernor.watchdogServerProbeIntervalMs(SERVER_PROBE_INTERVAL_MS)
            val shouldProbeServer = now - lastServerProbeAt >= serverProbeInterval
            val serverProbe = if (shouldProbeServer) {
                lastServerProbeAt = now
                probeServer(service)
            } else {
                ServerProbe(true, 0, "skipped; interval=$serverProbeInterval")
            }

            // With no underlying network, neither probe can mean anything. The loop waits at the
            // normal cadence and clears the counters, so a network gap never counts toward a
            // restart.
            if (serverProbe.underlyingNetworkMissing) {
                if (now - lastDeferLogAt > HEALTH_LOG_INTERVAL_MS) {
                    Logs.w("FOBOS Watchdog deferred: ${serverProbe.details}")
                    lastDeferLogAt = now
                }
                delay(FobosBatteryGovernor.watchdogCheckIntervalMs(CHECK_INTERVAL_MS, false))
                serverFailures = 0
                tunnelFailures = 0
                hardTunnelFailures = 0
                continue
            }

            val tunnelProbe = probeTunnel()

            // A tunnel is degraded when it is dead or slow. For example, a 4,000 ms success counts
            // as slow (at least 3,500 ms) and still increments tunnelFailures.
            val tunnelSlow = tunnelProbe.ok && tunnelProbe.elapsedMs >= SLOW_TUNNEL_PROBE_MS
            val tunnelDead = !tunnelProbe.ok
            val tunnelDegraded = tunnelDead || tunnelSlow
            // Re-check the server when the tunnel is degraded and no fresh server probe exists.
            val finalServerProbe = if (tunnelDegraded && !shouldProbeServer) {
                probeServer(service)
            } else {
                serverProbe
            }
            val observeNow = SystemClock.elapsedRealtime()
            // Every pass reports to the route brain, but the server quality sample is recorded
            // only on scheduled server probes, not on the extra re-check.
            FobosRouteBrain.observeWatchdog(finalServerProbe.ok, finalServerProbe.elapsedMs, tunnelProbe.ok, tunnelProbe.elapsedMs, tunnelProbe.hardFailure)
            if (shouldProbeServer) FobosQualityEngine.observe("server", "", finalServerProbe.ok && !finalServerProbe.underlyingNetworkMissing, finalServerProbe.elapsedMs, "watchdog")
            FobosQualityEngine.observe("tunnel", "keepalive", tunnelProbe.ok, tunnelProbe.elapsedMs, "watchdog")

            // All three counters count consecutive degraded passes. One healthy pass clears them.
            if (!tunnelDegraded) {
                serverFailures = 0
                tunnelFailures = 0
                hardTunnelFailures = 0
            } else {
                serverFailures++
                tunnelFailures++
                if (tunnelDead && tunnelProbe.hardFailure) {
                    hardTunnelFailures++
                } else {
                    hardTunnelFailures = 0
                }
            }

            // Logs "path ok" once per scaled health interval, or on every pass where the server
            // connect took 1,000 ms or more.
            if (finalServerProbe.ok && !tunnelDegraded && (observeNow - lastHealthLogAt > FobosBatteryGovernor.watchdogHealthLogIntervalMs(HEALTH_LOG_INTERVAL_MS) || finalServerProbe.elapsedMs >= SLOW_SERVER_PROBE_MS)) {
                Logs.i("FOBOS Watchdog path ok: server=${finalServerProbe.details}; tunnel=${tunnelProbe.details}")
                lastHealthLogAt = observeNow
            }

            // A server failure with a healthy tunnel only logs and does not count toward healing,
            // since the counters depend on the tunnel alone.
            if (!finalServerProbe.ok && !tunnelDegraded) {
                if (observeNow - lastServerOnlyLogAt > FobosBatteryGovernor.watchdogHealthLogIntervalMs(HEALTH_LOG_INTERVAL_MS)) {
                    Logs.w("FOBOS Watchdog server-only degradation ignored: server=${finalServerProbe.details}; tunnel=${tunnelProbe.details}")
                    lastServerOnlyLogAt = observeNow
                }
            }

            // When both server and tunnel are down, the problem is treated as upstream. Counters
            // are cleared and the loop retries at failure cadence, so this case never reaches soft
            // heal or hard restart.
            if (!finalServerProbe.ok && tunnelDead) {
                if (observeNow - lastPathDegradedLogAt > FobosBatteryGovernor.watchdogHealthLogIntervalMs(HEALTH_LOG_INTERVAL_MS)) {
                    Logs.w("FOBOS Watchdog upstream/server path degraded; suppressing local VPN restart: server=${finalServerProbe.details}; tunnel=${tunnelProbe.details}")
                    lastPathDegradedLogAt = observeNow
                }
                delay(FobosBatteryGovernor.watchdogCheckIntervalMs(FAILURE_CHECK_INTERVAL_MS, true))
                serverFailures = 0
                tunnelFailures = 0
                hardTunnelFailures = 0
                continue
            }

            // Reaching this point means either the server looks fine while the tunnel is degraded,
            // or the tunnel is healthy (in which case tunnelFailures is 0 and this check is
            // skipped).
            if (tunnelFailures >= SOFT_HEAL_AFTER_TUNNEL_FAILURES && FobosRouteBrain.shouldSoftHeal(tunnelFailures, tunnelDead, tunnelSlow, hardTunnelFailures, observeNow - lastSoftHealAt, SOFT_HEAL_COOLDOWN_MS)) {
                Logs.w("FOBOS Watchdog path failure: failures=$serverFailures tunnelFailures=$tunnelFailures hardTunnelFailures=$hardTunnelFailures tunnelSlow=$tunnelSlow server=${finalServerProbe.details}; tunnel=${tunnelProbe.details}")
                lastSoftHealAt = observeNow
                val healed = softHeal(service)
                if (healed) {
                    FobosRouteBrain.observeSoftHeal()
                    Logs.w("FOBOS Route Brain soft-heal issued")
                    // A short pause lets the reloaded core settle before warmupTunnelPath adds its
                    // own 400 ms and probes. If verification fails, the counters are kept and
                    // escalation continues.
                    delay(SOFT_HEAL_VERIFY_DELAY_MS)
                    if (warmupTunnelPath("watchdog-soft-heal")) {
                        Logs.i("FOBOS Watchdog soft-heal verified; counters reset")
                        serverFailures = 0
                        tunnelFailures = 0
                        hardTunnelFailures = 0
                    }
                }
            }

            // Trace: three slow passes with a healthy server give tunnelFailures 1, 2, 3. The
            // first may soft-heal, and the third reaches this check. Two consecutive refused local
            // connects reach it through hardTunnelFailures = 2.
            if (tunnelFailures >= HARD_RESTART_AFTER_TUNNEL_FAILURES || hardTunnelFailures >= HARD_RESTART_AFTER_HARD_TUNNEL_FAILURES) {
                if (FobosRouteBrain.shouldHardRestart(tunnelFailures, hardTunnelFailures, observeNow - lastHardRestartAt, HARD_RESTART_COOLDOWN_MS)) {
                    FobosRouteBrain.observeHardRestart()
                    Logs.w("FOBOS Route Brain hard-restart issued")
                    // The server is rotated only on the count-based trigger. A restart triggered
                    // by hard failures alone keeps the current server.
                    if (tunnelFailures >= HARD_RESTART_AFTER_TUNNEL_FAILURES) {
                        val next = FobosServers.rotateToNext()
                        if (next != null) {
                            Logs.w("FOBOS auto-failover: switching to next location -> ${next.name} (${next.host}:${next.port})")
                        }
                    }
                    Logs.w("FOBOS Watchdog restarting VPN after persistent tunnel failures: tunnelFailures=$tunnelFailures hardTunnelFailures=$hardTunnelFailures ${tunnelProbe.details}")
                    // The loop ends after requesting the stop. Any later watchdog must be started
                    // again through start.
                    service.stopRunner(true, "FOBOS tunnel watchdog restart")
                    break
                }
            }
            delay(FobosBatteryGovernor.watchdogCheckIntervalMs(if (tunnelDegraded) FAILURE_CHECK_INTERVAL_MS else CHECK_INTERVAL_MS, tunnelDegraded))
        }
    }

    /**
     * Runs on the IO dispatcher because resolve and connect block.
     */
    private suspend fun probeServer(service: BaseService.Interface): ServerProbe = withContext(Dispatchers.IO) {
        val started = SystemClock.elapsedRealtime()
        // A missing resolver, profile or endpoint is reported as ok with 0 ms, so these cases
        // never count as server failures.
        val resolver = service as? LocalResolver ?: return@withContext ServerProbe(true, 0, "service has no local resolver")
        val profile = service.data.proxy?.profile?.requireBean() ?: return@withContext ServerProbe(true, 0, "profile not ready")
        try {
            // Prefers finalAddress and finalPort when they are set, and falls back to
            // serverAddress and serverPort otherwise.
            val host = profile.finalAddress?.takeIf { it.isNotBlank() } ?: profile.serverAddress
            val port = profile.finalPort.takeIf { it > 0 } ?: profile.serverPort
            if (host.isNullOrBlank() || port == null || port <= 0) {
                return@withContext ServerProbe(true, 0, "profile has no remote endpoint")
            }
            // Only this branch sets underlyingNetworkMissing, which makes the loop defer rather
            // than fail.
            val network = FobosNetworkPicker.bestUnderlyingNetwork(resolver.underlyingNetwork) ?: return@withContext ServerProbe(
                ok = false,
                elapsedMs = SystemClock.elapsedRealtime() - started,
                details = "underlyingNetwork=none",
                underlyingNetworkMissing = true,
            )
            val resolveStarted = SystemClock.elapsedRealtime()
            val address = resolveServerAddress(network, host) ?: return@withContext ServerProbe(
                ok = false,
                elapsedMs = SystemClock.elapsedRealtime() - started,
                details = "resolve returned no address host=$host",
            )
            val resolveElapsed = SystemClock.elapsedRealtime() - resolveStarted
            // The socket comes from the chosen network's factory, so the connect bypasses the VPN
            // and tests the server directly. use closes the socket as soon as the connect
            // finishes.
            val serverSocket = network.socketFactory.createSocket()
            val connectStarted = SystemClock.elapsedRealtime()
            serverSocket.use { socket ->
                socket.connect(InetSocketAddress(address, port), SERVER_CONNECT_TIMEOUT_MS)
            }
            val connectElapsed = SystemClock.elapsedRealtime() - connectStarted
            val elapsed = SystemClock.elapsedRealtime() - started
            ServerProbe(true, elapsed, "elapsed=${elapsed}ms resolve=${resolveElapsed}ms connect=${connectElapsed}ms endpoint=$host:$port ${networkSummary()}")
        } catch (t: Throwable) {
            val elapsed = SystemClock.elapsedRealtime() - started
            ServerProbe(false, elapsed, "elapsed=${elapsed}ms error=${t.javaClass.simpleName}: ${t.message ?: ""} ${networkSummary()}")
        }
    }

    // Resolves on a daemon pool so a stuck lookup cannot exceed SERVER_RESOLVE_TIMEOUT_MS.
    private fun resolveServerAddress(network: Network, host: String): InetAddress? {
        // Only the first address returned is used.
        val task = serverResolveExecutor.submit<InetAddress?> {
            network.getAllByName(host).firstOrNull()
        }
        return try {
            // On timeout the task is cancelled and the TimeoutException is rethrown, so
            // probeServer records it as a failure.
            task.get(SERVER_RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            task.cancel(true)
            throw e
        } catch (e: Exception) {
            task.cancel(true)
            throw e.cause ?: e
        }
    }

    private data class TunnelTarget(val host: String, val path: String)

    /**
     * Stops at the first target that succeeds or fails hard, since a hard failure points at the
     * local inbound and other targets would fail the same way.
     */
    private suspend fun probeTunnel(): TunnelProbe = withContext(Dispatchers.IO) {
        val failures = mutableListOf<TunnelProbe>()
        for (target in rotatedTunnelTargets()) {
            val probe = probeTunnelTarget(target)
            if (probe.ok || probe.hardFailure) return@withContext probe
            failures += probe
        }
        /**
         * When every target fails softly, returns the fastest failure, with each target's details
         * (up to 180 characters each) joined together. With no targets at all, the result is a
         * hard failure.
         */
        failures.minByOrNull { it.elapsedMs }?.copy(
            details = "all targets failed; ${failures.joinToString(" | ") { it.details.take(180) }}",
        ) ?: TunnelProbe(false, 0, "stage=target error=no keepalive targets", hardFailure = true)
    }

    private fun rotatedTunnelTargets(): List<TunnelTarget> {
        val base = TUNNEL_KEEPALIVE_TARGETS
        // floorMod keeps the offset in range after the counter wraps negative. For example, a
        // cursor of 4 with 3 targets gives offset 1 and the order [t1, t2, t0].
        val offset = Math.floorMod(tunnelTargetCursor.getAndIncrement(), base.size)
        return base.drop(offset) + base.take(offset)
    }

    // Connects through the local SOCKS inbound, then does a TLS + HTTP request to the target.
    private fun probeTunnelTarget(target: TunnelTarget): TunnelProbe {
        val started = SystemClock.elapsedRealtime()
        var socket: Socket? = null
        // phase records the step that was running when an exception hit. It appears in the details
        // and decides hardFailure in the catch.
        var phase = "local"
        return try {
            val local = Socket()
            socket = local
            local.soTimeout = TUNNEL_READ_TIMEOUT_MS
            local.connect(InetSocketAddress("", DataStore.socksPort), TUNNEL_CONNECT_TIMEOUT_MS)
            val localElapsed = SystemClock.elapsedRealtime() - started
            val output = local.getOutputStream()
            val input = local.getInputStream()

            phase = "socks"
            // A non-null string means SOCKS was refused. Only a method-stage rejection counts as a
            // hard failure.
            openSocksTunnel(input, output, target.host, 443)?.let { socksError ->
                local.close()
                return TunnelProbe(
                    ok = false,
                    elapsedMs = SystemClock.elapsedRealtime() - started,
                    details = "target=${target.host} stage=socks $socksError",
                    hardFailure = socksError.startsWith("stage=method"),
                )
            }
            val socksElapsed = SystemClock.elapsedRealtime() - started - localElapsed

            phase = "tls"
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // Layers TLS over the already-established SOCKS stream, using target.host for SNI and
            // certificate checks. autoClose=true means closing the TLS socket also closes the
            // local socket.
            val tls = factory.createSocket(local, target.host, 443, true) as SSLSocket
            tls.soTimeout = TUNNEL_READ_TIMEOUT_MS
            tls.use {
                phase = "tls-handshake"
                it.startHandshake()
                val tlsElapsed = SystemClock.elapsedRealtime() - started - localElapsed - socksElapsed
                val request = "GET ${target.path} HTTP/1.1\r\nHost: ${target.host}\r\nUser-Agent: FOBOS-Link-Watchdog/0.3\r\nAccept: */*\r\nConnection: close\r\n\r\n"
                it.outputStream.write(request.toByteArray(Charsets.US_ASCII))
                it.outputStream.flush()
                phase = "http"

                val firstLine = readHttpStatusLine(it.inputStream)
                val elapsed = SystemClock.elapsedRealtime() - started
                // Success requires " 204 " or " 200 " in the status line. Any other status, or an
                // empty line, is a soft failure.
                val ok = firstLine.contains(" 204 ") || firstLine.contains(" 200 ")
                TunnelProbe(ok, elapsed, "target=${target.host} elapsed=${elapsed}ms local=${localElapsed}ms socks=${socksElapsed}ms tls=${tlsElapsed}ms reply=$firstLine")
            }
        } catch (t: Throwable) {
            val elapsed = SystemClock.elapsedRealtime() - started
            runCatching { socket?.close() }
            TunnelProbe(
                ok = false,
                elapsedMs = elapsed,
                details = "target=${target.host} elapsed=${elapsed}ms stage=$phase error=${t.javaClass.simpleName}: ${t.message ?: ""}",
                hardFailure = phase == "local" && t is ConnectException,
            )
        }
    }

    /**
     * Re-picks the best underlying network, starting from the resolver's current one, stores it on
     * the resolver, and reloads the core's network without restarting it. Returns false only when
     * no network is available.
     */
    private fun softHeal(service: BaseService.Interface): Boolean {
        val resolver = service as? LocalResolver
        val network = FobosNetworkPicker.bestUnderlyingNetwork(resolver?.underlyingNetwork)
        if (network == null) {
            Logs.w("FOBOS Watchdog soft-heal skipped: underlyingNetwork=none")
            return false
        }
        resolver?.underlyingNetwork = network
        FobosNetworkPicker.reloadCoreNetwork(network, "Watchdog soft-heal")
        Logs.w("FOBOS Watchdog refreshed active network without core restart")
        return true
    }

    /**
     * Describes the currently best network for log details.
     */
    private fun networkSummary(): String {
        return FobosNetworkPicker.summary(FobosNetworkPicker.bestUnderlyingNetwork())
    }

    // Returns null when the SOCKS CONNECT succeeded, otherwise a short failure description.
    private fun openSocksTunnel(input: InputStream, output: OutputStream, host: String, port: Int): String? {
        // SOCKS5 greeting that offers one method, "no authentication". The server must select
        // exactly that method, or the tunnel is refused at stage=method.
        output.write(byteArrayOf(0x05, 0x01, 0x00))
        output.flush()
        val method = readFully(input, 2)
        if (method[0].toInt() != 0x05 || method[1].toInt() != 0x00) return "stage=method reply=${method.joinToString(",")}"

        val hostBytes = host.toByteArray(Charsets.UTF_8)
        // SOCKS5 CONNECT with a domain-name address: version, command, reserved byte, address type
        // 3, then a one-byte name length followed by the name.
        output.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, hostBytes.size.toByte()))
        output.write(hostBytes)
        // Port in network byte order. For example, 443 becomes the bytes 0x01 and 0xBB.
        output.write(byteArrayOf(((port shr 8) and 0xff).toByte(), (port and 0xff).toByte()))
        output.flush()

        // The reply's bound address and port are read out even on failure, and its length depends
        // on the address type in byte 3.
        val reply = readFully(input, 4)
        val atyp = reply[3].toInt() and 0xff
        consumeSocksAddress(input, atyp)
        readFully(input, 2)
        // Byte 1 is the reply code, and 0 means success. Any other code is reported unsigned.
        return if (reply[1].toInt() == 0x00) null else "stage=connect reply=${reply[1].toInt() and 0xff}"
    }

    /**
     * Skips an IPv4 (4-byte), length-prefixed domain, or IPv6 (16-byte) address. Any other type
     * reads nothing.
     */
    private fun consumeSocksAddress(input: InputStream, addressType: Int) {
        when (addressType) {
            0x01 -> readFully(input, 4)
            0x03 -> readFully(input, readFully(input, 1)[0].toInt() and 0xff)
            0x04 -> readFully(input, 16)
            else -> Unit
        }
    }

    /**
     * Loops because one read may return fewer bytes than requested. Read timeouts come from the
     * socket's soTimeout.
     */
    private fun readFully(input: InputStream, size: Int): ByteArray {
        val buffer = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(buffer, offset, size - offset)
            // EOF raises IllegalStateException, which probeTunnelTarget records as a failure of
            // the current phase.
            check(read >= 0) { "unexpected EOF" }
            offset += read
        }
        return buffer
    }

    /**
     * Returns the text before the first CRLF, reading at most 4,096 bytes in chunks of up to 512.
     */
    private fun readHttpStatusLine(input: InputStream): String {
        val maxBytes = 4096
        val buffer = ByteArray(maxBytes)
        var offset = 0
        while (offset < maxBytes) {
            val read = try {
                // The string is rebuilt after each chunk so a CRLF that spans two chunks is still
                // found.
                input.read(buffer, offset, minOf(512, maxBytes - offset))
            } catch (e: SocketTimeoutException) {
                // A timeout after some bytes have arrived returns the partial text. A timeout
                // before any byte arrives propagates as a probe failure.
                if (offset > 0) break
                throw e
            }
            if (read < 0) break
            offset += read
            // ISO_8859_1 maps each byte to one char, so string indices match buffer offsets.
            val text = String(buffer, 0, offset, Charsets.ISO_8859_1)
            val line = text.indexOf("\r\n")
            if (line >= 0) return text.substring(0, line)
        }
        // Reached on EOF or after 4,096 bytes with no CRLF. Returns the first line of whatever
        // arrived, or an empty string if nothing did.
        return String(buffer, 0, offset, Charsets.ISO_8859_1).lineSequence().firstOrNull().orEmpty()
    }
}
