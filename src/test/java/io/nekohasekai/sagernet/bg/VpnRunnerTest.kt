package io.nekohasekai.sagernet.bg

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService.State.Connected
import io.nekohasekai.sagernet.bg.BaseService.State.Connecting
import io.nekohasekai.sagernet.bg.BaseService.State.Stopped
import io.nekohasekai.sagernet.bg.BaseService.State.Stopping
import io.nekohasekai.sagernet.bg.core.FobosSingBoxCoreManager
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosQualityEngine
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.robolectric.ShadowVpnServiceBuilder
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnRunnerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val states = Collections.synchronizedList(mutableListOf<Pair<BaseService.State, String?>>())
    private val connection = SagerConnection(true)
    private var bound: ISagerNetService? = null
    private lateinit var controller: ServiceController<VpnService>

    private val callback = object : SagerConnection.Callback {
        override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
            states += state to msg
        }

        override fun onServiceConnected(service: ISagerNetService) {
            bound = service
        }
    }

    private fun waitFor(state: BaseService.State) {
        val end = System.currentTimeMillis() + 30_000
        while (states.lastOrNull()?.first != state) {
            check(System.currentTimeMillis() < end) { "no $state; states=$states" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun selectNaive() {
        val profile = runBlocking {
            ProfileManager.createProfile(0L, NaiveBean().apply {
                name = "test"
                serverAddress = "127.0.0.1"
                serverPort = 4443
                username = "user"
                password = "secret"
            })
        }
        DataStore.selectedProxy = profile.id
    }

    // The UI's path: the contract sees consent (ShadowVpnService.prepare gives null) and calls
    // SagerNet.startService(), whose intent reaches the service.
    private fun startWithConsent() {
        assertEquals(false, VpnRequestActivity.StartService().getSynchronousResult(app, null)?.value)
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }

    @Before
    fun setUp() {
        controller = Robolectric.buildService(VpnService::class.java).create()
        val binder = controller.get().onBind(Intent(Action.SERVICE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnService::class.java), binder)
        connection.connect(app, callback)
        shadowOf(Looper.getMainLooper()).idle()
        // Consent is held unless a test says otherwise; the bind is no start.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).clearStartedServices()
    }

    @After
    fun tearDown() {
        if (controller.get().data.state.canStop) {
            SagerNet.stopService()
            waitFor(Stopped)
        }
        connection.disconnect(app)
    }

    @Test
    fun startReachesConnectedThroughCoreAndStopStops() {
        selectNaive()
        startWithConsent()
        waitFor(Connected)
        assertEquals(listOf(Connecting, Connected), states.map { it.first })
        assertEquals(Connected.ordinal, bound!!.state)
        assertTrue(FobosSingBoxCoreManager.alive())
        assertTrue(ShadowVpnServiceBuilder.last!!.addresses.any { it.startsWith("172.19.0.1/") })
        val connectivity = shadowOf(SagerNet.connectivity)
        assertFalse(connectivity.networkCallbacks.isEmpty())

        SagerNet.stopService()
        waitFor(Stopped)
        assertEquals(listOf(Connecting, Connected, Stopping, Stopped), states.map { it.first })
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // The network listener that preInit registered is removed again.
        val end = System.currentTimeMillis() + 5_000
        while (connectivity.networkCallbacks.isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun startWithoutProfileEndsStoppedWithMessage() {
        DataStore.selectedProxy = 0L
        startWithConsent()
        waitFor(Stopped)
        assertEquals(app.getString(R.string.vpn_no_profile), states.last().second)
    }

    @Test
    fun refusedConsentGivesTrue() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val contract = VpnRequestActivity.StartService()
        assertNull(contract.getSynchronousResult(app, null))
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, null))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun reloadRestarts() {
        selectNaive()
        startWithConsent()
        waitFor(Connected)
        states.clear()
        SagerNet.reloadService()
        waitFor(Connected)
        assertEquals(listOf(Stopping, Connecting, Connected), states.map { it.first })
    }

    @Test
    fun resetRuntimeCachesThroughBinder() {
        DataStore.fobosQualityEngine = true
        DataStore.fobos04ExperimentalEnabled = true
        FobosQualityEngine.observe("tunnel", "keepalive", true, 10L)
        assertEquals(1, FobosQualityEngine.snapshot().metrics.size)
        bound!!.resetRuntimeCaches()
        assertTrue(FobosQualityEngine.snapshot().metrics.isEmpty())
    }

    @Test
    fun watchdogSpeaksSocks5ToLocalListener() {
        val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        DataStore.socksPort = server.localPort
        val requests = Collections.synchronizedList(mutableListOf<List<Byte>>())
        thread(isDaemon = true) {
            while (!server.isClosed) runCatching {
                server.accept().use { socket ->
                    val input = DataInputStream(socket.getInputStream())
                    val greeting = ByteArray(3).also { input.readFully(it) }
                    socket.getOutputStream().write(byteArrayOf(5, 0))
                    val head = ByteArray(5).also { input.readFully(it) }
                    val rest = ByteArray((head[4].toInt() and 0xff) + 2).also { input.readFully(it) }
                    requests += (greeting + head + rest).toList()
                    // CONNECT granted, then closed: the probe fails later, at TLS.
                    socket.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                }
            }
        }
        assertFalse(runBlocking { FobosWatchdog.warmupTunnelPath("test") })
        server.close()
        val host = "connectivitycheck.gstatic.com".toByteArray()
        val expected = byteArrayOf(5, 1, 0, 5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf(1, 0xbb.toByte())
        assertTrue("requests=$requests", expected.toList() in requests)
    }
}
