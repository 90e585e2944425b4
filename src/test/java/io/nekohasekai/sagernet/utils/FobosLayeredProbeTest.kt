package io.nekohasekai.sagernet.utils

import android.net.ConnectivityManager
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.FobosLayeredProbe.ProbeLevel
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FobosLayeredProbeTest {

    /** The test's own SOCKS5 listener on 127.0.0.1; port 53 requests are answered as TCP DNS with [answerIp]. */
    private class Socks5Fixture(val answerIp: String = "10.9.8.7") : AutoCloseable {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val dnsNames: MutableList<String> = Collections.synchronizedList(mutableListOf())

        init {
            thread(isDaemon = true) {
                while (!server.isClosed) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { socket.use { serve(DataInputStream(it.getInputStream()), DataOutputStream(it.getOutputStream())) } }
                }
            }
        }

        private fun serve(input: DataInputStream, output: DataOutputStream) = runCatching {
            val greeting = ByteArray(3).also(input::readFully)
            if (!greeting.contentEquals(byteArrayOf(5, 1, 0))) return@runCatching
            output.write(byteArrayOf(5, 0))
            val head = ByteArray(4).also(input::readFully)
            val host = when (head[3].toInt()) {
                1 -> ByteArray(4).also(input::readFully).joinToString(".") { (it.toInt() and 0xff).toString() }
                else -> String(ByteArray(input.readUnsignedByte()).also(input::readFully))
            }
            val port = input.readUnsignedShort()
            requests += "$host:$port"
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            if (port != 53) return@runCatching
            val query = ByteArray(input.readUnsignedShort()).also(input::readFully)
            var offset = 12
            val labels = mutableListOf<String>()
            while (query[offset].toInt() != 0) {
                labels += String(query, offset + 1, query[offset].toInt())
                offset += query[offset] + 1
            }
            dnsNames += labels.toString()
            val question = query.copyOfRange(12, offset + 5)
            val answer = byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) +
                answerIp.split('.').map { it.toInt().toByte() }.toByteArray()
            val response = query.copyOfRange(0, 2) + byteArrayOf(0x81.toByte(), 0x80.toByte(), 0, 1, 0, 1, 0, 0, 0, 0) + question + answer
            output.writeShort(response.size)
            output.write(response)
            output.flush()
        }

        override fun close() = server.close()
    }

    private val findings = mutableListOf<String>()

    @Before
    fun setUp() {
        shadowOf(SagerNet.application.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        SagerNet.started = false
        DataStore.requireHttp = false
    }

    @After
    fun tearDown() = FobosLayeredProbe.clearRuntimeCaches()

    @Test
    fun quickProbeWithServiceStoppedReportsPlanInventoryAndFindings() {
        DataStore.socksPort = ServerSocket(0).use { it.localPort }
        val report = runBlocking { FobosLayeredProbe.run(ProbeLevel.QUICK) }
        assertTrue(report, report.startsWith("FOBOS LayeredProbe started"))
        assertTrue(report, report.contains("mode=quick") && report.contains("targets=12/"))
        assertTrue(report, report.contains("---- network inventory ----"))
        assertTrue(report, report.contains("probeUnderlyingNetwork=network=none"))
        assertTrue(report, report.contains("tunnel probes skipped: VPN service is not running"))
        assertTrue(report, report.contains("---- generated findings ----"))
        assertTrue(report, Regex("\\d+\\. VPN service is not running; tunnel layers were skipped\\.").containsMatchIn(report))
        assertTrue(report, report.lines().last().startsWith("FOBOS LayeredProbe finished elapsed="))
    }

    @Test
    fun socksConnectThroughLocalListenerSucceedsAndLensReadsItsNumbers() = Socks5Fixture().use { socks ->
        DataStore.socksPort = socks.server.localPort
        val line = FobosLayeredProbe.repeatedConnectMatrix(FobosLayeredProbe.Target("ai", "chatgpt.com"), findings)
        assertTrue(line, Regex("socks ok=2/2 failed=0 min=\\d+ms avg=\\d+ms max=\\d+ms").containsMatchIn(line))
        assertEquals(listOf("chatgpt.com:443", "chatgpt.com:443"), socks.requests.toList())
        assertTrue(findings.toString(), findings.none { it.startsWith("SOCKS tunnel has failures") })
        val lens = FobosLayeredProbe.performanceLens(listOf(line), ProbeLevel.QUICK, 1, 10)
        assertTrue(lens, lens.contains("socksConnectAttempts=2 socksConnectFailures=0"))
    }

    @Test
    fun fallbackDnsQueryThroughTunnelIsBuiltAndParsed() = Socks5Fixture().use { socks ->
        DataStore.socksPort = socks.server.localPort
        val target = FobosLayeredProbe.Target("site", "www.example.org", path = "/")
        val line = FobosLayeredProbe.cdnIpRaceMatrix(target, findings)
        // The name goes out label by label, the A answer comes back and is raced through the tunnel.
        assertEquals(listOf("[www, example, org]"), socks.dnsNames.toList())
        assertEquals("1.1.1.1:53", socks.requests.first())
        assertTrue(line, line.startsWith("cdn-race group=site host=www.example.org ip=10.9.8.7 ok=false"))
        assertTrue(socks.requests.toString(), "10.9.8.7:443" in socks.requests)
    }
}
