package io.nekohasekai.sagernet.bg.core

import android.os.ParcelFileDescriptor
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FobosCoresTest {

    private fun naiveProfile() = ProxyEntity(id = 7L, naiveBean = NaiveBean().apply {
        serverAddress = "127.0.0.1"
        serverPort = 4443
        username = "user1"
        password = "secret1"
        sni = "naive.test"
    })

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun tunFd(): ParcelFileDescriptor {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "tun")
        file.writeText("")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    @After
    fun tearDown() {
        FobosSingBoxCoreManager.stop()
        FobosSingBoxConfigBuilder.applySplitLists(null, null, null)
    }

    @Test
    fun previewOfNaiveProfileCarriesInboundsOutboundAndOverride() {
        DataStore.socksPort = 21080
        FobosSingBoxConfigBuilder.applySplitLists(arrayOf("direct.example"), null, null)

        val preview = FobosSingBoxConfigBuilder.buildPreview(naiveProfile())

        assertTrue(preview.reason, preview.supported)
        val config = JSONObject(preview.configJson)
        val inbounds = config.getJSONArray("inbounds").objects().associateBy { it.getString("type") }
        assertTrue(inbounds.getValue("tun").getJSONArray("address").getString(0).startsWith("172.19.0.1/"))
        assertEquals("127.0.0.1", inbounds.getValue("socks").getString("listen"))
        assertEquals(21080, inbounds.getValue("socks").getInt("listen_port"))
        val naive = config.getJSONArray("outbounds").objects().single { it.getString("type") == "naive" }
        assertEquals("127.0.0.1:4443", naive.getString("server") + ":" + naive.getInt("server_port"))
        assertEquals("user1/secret1", naive.getString("username") + "/" + naive.getString("password"))
        assertEquals("naive.test", naive.getJSONObject("tls").getString("server_name"))
        val rules = config.getJSONObject("route").getJSONArray("rules").objects()
        assertTrue(rules.any { it.optString("action") == "hijack-dns" && it.getJSONArray("ip_cidr").getString(0) == "172.19.0.2/32" })
        val direct = rules.single { it.optString("outbound") == "direct" && it.has("ip_is_private") }
        assertTrue(direct.getJSONArray("domain_suffix").toString().contains("\"direct.example\""))
        assertTrue(FobosSingBoxConfigBuilder.diagnosticSummary().contains("splitDirect=1"))
        // The stand-in core accepts what the builder produces.
        io.nekohasekai.libbox.Libbox.checkConfig(preview.configJson)
    }

    @Test
    fun previewOfUnsupportedProfileSaysWhy() {
        val preview = FobosSingBoxConfigBuilder.buildPreview(ProxyEntity(id = 8L, type = 99))

        assertFalse(preview.supported)
        assertTrue(preview.reason, preview.reason.contains("unsupported profile type"))
    }

    @Test
    fun singBoxCoreStartsThroughStandInAndStops() {
        val tun = tunFd()
        val config = FobosSingBoxConfigBuilder.buildPreview(naiveProfile()).configJson

        val result = FobosSingBoxCoreManager.start(tun.fileDescriptor, config)

        assertTrue(result.reason, result.started)
        assertTrue(FobosSingBoxCoreManager.alive())
        assertEquals("singbox-libbox-command-client", FobosSingBoxCoreManager.stats().source)
        assertTrue(FobosSingBoxLibboxAdapter.startOrReloadCanarySnapshot().openTunSucceeded)
        FobosSingBoxCoreManager.stop()
        assertFalse(FobosSingBoxCoreManager.alive())
        assertEquals("singbox-not-running", FobosSingBoxCoreManager.stats().source)
        tun.close()
    }

    @Test
    fun configWithoutTunIsAFailedStart() {
        val tun = tunFd()
        val config = JSONObject(FobosSingBoxConfigBuilder.buildPreview(naiveProfile()).configJson)
        config.put("inbounds", JSONArray().put(config.getJSONArray("inbounds").objects().single { it.getString("type") == "socks" }))

        val result = FobosSingBoxCoreManager.start(tun.fileDescriptor, config.toString())

        assertFalse(result.started)
        assertTrue(result.reason, result.reason.contains("missing tun inbound"))
        assertFalse(FobosSingBoxCoreManager.alive())
        tun.close()
    }

    @Test
    fun coreManagerFallsBackAndReportsThroughDiagnostics() {
        val manager = FobosVpnCoreManagers.manager()
        val result = runBlocking {
            manager.start(VpnProfile(id = 7L, backendHint = FobosCoreBackend.SING_BOX, proxy = naiveProfile()))
        }

        assertTrue(result.started)
        assertTrue(result.fallback)
        assertEquals(CoreState.FALLBACK, manager.state.value)
        val running = FobosVpnCoreManagers.diagnosticSummary()
        assertTrue(running, running.contains("state=fallback activeCore=sagernet"))
        assertTrue(running, running.contains("fallbackReason=sing-box failed:"))

        FobosVpnCoreManagers.stopBlocking()
        assertEquals(CoreState.STOPPED, manager.state.value)
        assertTrue(FobosVpnCoreManagers.diagnosticSummary().contains("state=stopped"))
    }

    @Test
    fun coreThatDoesNotStartIsReportedFailed() = runBlocking {
        val down = object : VpnCoreManager by SagerNetCoreManager() {
            override suspend fun start(config: VpnProfile) =
                CoreResult(backend = FobosCoreBackend.SAGER_NET, started = false, reason = "down")
        }
        val manager = FobosCoreManager(sagerNet = down)

        manager.start(VpnProfile(id = 7L, proxy = naiveProfile()))
        assertEquals(CoreState.FAILED, manager.state.value)
        manager.start(VpnProfile(id = 7L, backendHint = FobosCoreBackend.SING_BOX, proxy = naiveProfile()))
        assertEquals(CoreState.FAILED, manager.state.value)
    }
}
