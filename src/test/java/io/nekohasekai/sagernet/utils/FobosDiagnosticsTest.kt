package io.nekohasekai.sagernet.utils

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.gson.Gson
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.VpnService.Companion.LastVpnSession
import io.nekohasekai.sagernet.bg.core.CoreState
import io.nekohasekai.sagernet.bg.core.FobosCoreBackend
import io.nekohasekai.sagernet.bg.core.VpnStats
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosRoutingDefaults
import io.nekohasekai.sagernet.fmt.FobosConfigAuditor
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class FobosDiagnosticsTest {

    private val connectivity get() = SagerNet.application.getSystemService(ConnectivityManager::class.java)
    private fun journal() = File(SagerNet.application.noBackupFilesDir, "fobos-diagnostics/journal.log")
        .takeIf { it.exists() }?.readText().orEmpty()

    @Before
    fun setUp() {
        shadowOf(connectivity).clearAllNetworks()
        SagerNet.started = false
        DataStore.socksPort = ServerSocket(0).use { it.localPort }
    }

    @Test
    fun unifiedDiagnosticsWritesJournalReadyReportAndExport() {
        FobosDiagnosticsReportState.markRunning("test-unified")
        val report = runBlocking { FobosUnifiedDiagnostics.run(SagerNet.application, "test-unified") }
        FobosDiagnostics.recordBlock("I", "FobosUnifiedDiagnostics", report)
        FobosDiagnosticsReportState.markReady("test-unified")
        assertTrue(report, report.startsWith("FOBOS Unified Diagnostics") && report.contains("---- layered diagnostics ----"))
        assertTrue(journal().contains("I/FobosUnifiedDiagnostics: FOBOS LayeredProbe started"))
        assertEquals("test-unified", FobosDiagnosticsReportState.readyReport()?.source)
        assertEquals(null, FobosDiagnosticsReportState.runningReport())

        val exported = FobosDiagnostics.exportReport()
        assertEquals("fobos-link-debug-report.txt", exported.name)
        val text = exported.readText()
        assertTrue(text.contains("Diagnostic analysis:") && text.contains("---- current journal ----"))
        assertTrue(text.contains("FOBOS LayeredProbe finished"))
    }

    private fun config(connIdle: Int): String {
        val rule = { domains: List<String>, out: String -> mapOf("domains" to domains.take(3), "outboundTag" to out) }
        return Gson().toJson(
            mapOf(
                "dns" to mapOf(
                    "servers" to listOf(
                        mapOf(
                            "address" to "tcp://1.1.1.1", "tag" to "dns-remote", "cacheStrategy" to "CacheEnabled",
                            "domains" to FobosRoutingDefaults.fallbackSensitiveDomains.take(3),
                        ),
                    ),
                ),
                "routing" to mapOf(
                    "rules" to listOf(
                        rule(FobosRoutingDefaults.appProxyDomains, "proxy"),
                        rule(FobosRoutingDefaults.tcpOnlyAppDomains, "block") + mapOf("network" to "udp", "port" to "443"),
                        rule(FobosRoutingDefaults.directDomains, "bypass"),
                    ),
                ),
                "policy" to mapOf("levels" to mapOf("0" to mapOf("connIdle" to connIdle))),
                "inbounds" to emptyList<Any>(),
                "outbounds" to emptyList<Any>(),
            ),
        )
    }

    @Test
    fun configAuditorPassesGoodConfigAndReportsFailingOne() {
        FobosConfigAuditor.audit(config(connIdle = 300))
        assertTrue(journal(), journal().contains("I/FobosConfigAuditor: FOBOS config audit passed"))
        FobosConfigAuditor.audit(config(connIdle = 600))
        assertTrue(journal(), journal().contains("W/FobosConfigAuditor: FOBOS config audit:"))
        assertTrue(journal().contains("policy: connIdle=600 is too high for mobile stale-connection recovery"))
    }

    @Test
    fun dnsLeakProbeWithoutNetworkEndsWithoutVerdict() {
        val result = FobosDnsLeakProbe.run()
        assertTrue(result, result.startsWith("status=failed vpnStarted=false"))
    }

    @Test
    fun dnsLeakProbeThroughOwnProxyWithoutMarkersReachesUnknownVerdict() {
        // A self-signed certificate for the test's own TLS endpoint behind a local CONNECT proxy.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(1)); setIssuer(X500Name("CN=bash.ws")); setSubject(X500Name("CN=bash.ws"))
            setStartDate(Time(Date(0))); setEndDate(Time(Date(4_102_444_800_000))); setSignature(algorithm)
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(tbs.encoded); sign() }
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded.inputStream())
        val keys = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("k", pair.private, CharArray(0), arrayOf(cert)) }
        val server = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, CharArray(0)) }.keyManagers, null, null)
        }
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val requests = Collections.synchronizedList(mutableListOf<String>())
        fun serve(socket: Socket) {
            val host = socket.getInputStream().bufferedReader().let { r -> generateSequence { r.readLine()?.takeIf(String::isNotEmpty) }.first() }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            (server.socketFactory.createSocket(socket, null, socket.port, true) as SSLSocket).apply { useClientMode = false }.use { tls ->
                val reader = tls.getInputStream().bufferedReader()
                val head = generateSequence { reader.readLine()?.takeIf(String::isNotEmpty) }.toList()
                val length = head.firstOrNull { it.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
                repeat(length) { reader.read() }
                val path = head.first().split(' ')[1]
                requests += host.split(' ')[1].substringBefore(':') + path
                val body = if (path == "/dnsleak") "<input id=\"leak-id\" value=\"abc123\">" else "<p>results pending</p>"
                tls.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
            }
        }
        val oldSelector = ProxySelector.getDefault()
        val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        val oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { proxy ->
            thread(isDaemon = true) { while (true) { val s = runCatching { proxy.accept() }.getOrNull() ?: break; thread(isDaemon = true) { s.use { runCatching { serve(it) } } } } }
            try {
                ProxySelector.setDefault(ProxySelector.of(proxy.localSocketAddress as InetSocketAddress))
                HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }.socketFactory)
                HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
                val result = FobosDnsLeakProbe.run()
                assertTrue(result, result.contains("verdict=unknown dnsServerCount=-1\ndnsServers=none"))
                assertEquals(12, requests.count { it.startsWith("ex.") && it.endsWith(".abc123.bash.ws/css/z.css") })
                assertEquals("bash.ws/dnsleak/test/abc123", requests.last())
            } finally {
                ProxySelector.setDefault(oldSelector)
                HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
                HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier)
            }
        }
    }

    @Test
    fun runtimeCacheResetClearsEveryStepAndJournalsIt() {
        val result = FobosRuntimeCacheReset.reset("test-reset")
        assertTrue(result.summary(), result.ok)
        assertEquals(7, result.cleared.size)
        assertTrue(journal().contains("I/FobosRuntimeCacheReset: source=test-reset ok=true"))
    }

    @Test
    fun networkPickerPrefersValidatedThenWifiAndNeverVpn() {
        fun add(id: Int, vararg transports: Int, validated: Boolean, vpn: Boolean = false) = ShadowNetwork.newInstance(id).also {
            shadowOf(connectivity).addNetwork(it, null)
            val caps = NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            transports.forEach(caps::addTransportType)
            if (validated) caps.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            if (vpn) caps.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) else caps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            shadowOf(connectivity).setNetworkCapabilities(it, caps.build())
        }
        add(11, NetworkCapabilities.TRANSPORT_VPN, validated = true, vpn = true)
        val wifi = add(12, NetworkCapabilities.TRANSPORT_WIFI, validated = false)
        val cellular = add(13, NetworkCapabilities.TRANSPORT_CELLULAR, validated = true)
        assertEquals(cellular, FobosNetworkPicker.bestUnderlyingNetwork(null))
        val validatedWifi = add(14, NetworkCapabilities.TRANSPORT_WIFI, validated = true)
        assertEquals(validatedWifi, FobosNetworkPicker.bestUnderlyingNetwork(null))
        // A usable preferred network wins even unvalidated.
        assertEquals(wifi, FobosNetworkPicker.bestUnderlyingNetwork(wifi))
    }

    @Test
    fun sessionAndCoreRuntimeStoresAreWrittenAndReadBack() {
        // A session left in this process by an earlier test would be described instead of the file.
        io.nekohasekai.sagernet.bg.VpnService.lastVpnSession = null
        FobosVpnSessionStore.persist(
            LastVpnSession(
                active = true, establishedAtElapsedMs = 0L, mtu = 1400, requestedTunImplementation = 0,
                actualTunImplementation = 1, hasExternalOutbound = false, includeSelfInVpn = false, proxyApps = true,
                fobosRussianAppBypass = false, directApps = 2, directAppStatus = "ok", allowedApps = 0, ipv6 = false,
                bypassLan = true, metered = false, network = "network=wifi",
            ),
        )
        FobosVpnSessionStore.markInactive(null)
        val session = FobosVpnSessionStore.describeEffectiveSession()
        assertTrue(session, session.startsWith("source=persisted active=false") && session.contains("mtu=1400 requestedTun=GVISOR actualTun=SYSTEM"))
        assertEquals(1, FobosVpnSessionStore.effectiveActualTunImplementation())

        FobosCoreRuntimeStore.persist(VpnStats(FobosCoreBackend.SING_BOX, CoreState.STOPPED, activeRules = 5, fallbackReason = "none"), active = true)
        val runtime = FobosCoreRuntimeStore.describeEffectiveRuntime()
        assertTrue(runtime, runtime.startsWith("source=persisted active=true") && runtime.contains("activeCore=sing-box coreManagerState=stopped rules=5"))
        FobosCoreRuntimeStore.markInactive(null)
        assertTrue(FobosCoreRuntimeStore.describeEffectiveRuntime().startsWith("source=persisted active=false"))
    }
}
