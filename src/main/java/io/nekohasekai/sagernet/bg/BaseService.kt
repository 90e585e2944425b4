/*
 * Runs the VPN service's lifecycle and exposes it to bound screens over AIDL. A service implements
 * Interface and owns one Data, which holds the state, the running ProxyInstance, the notification,
 * the start and watchdog jobs, and the CLOSE/RELOAD receiver. Every state change goes through
 * Data.changeState, which forwards it to the Binder so that registered callbacks hear it.
 * startRunner moves to Connecting, loads the selected profile, shows the notification, launches
 * the core and ends in Connected. stopRunner cancels a start that is still running, tears
 * everything down, and then either restarts or goes to Stopped and stops the service.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.PowerManager
import android.os.RemoteCallbackList
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.aidl.TrafficStats
import io.nekohasekai.sagernet.bg.core.FobosSingBoxCoreManager
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.FobosAdaptiveEngine
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.utils.FobosRuntimeCacheReset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import welletor.V2RayInstance

/**
 * Whether the legacy core runs this profile in an external process: Naive runs as its plugin there.
 */
fun ProxyEntity.needExternal() = type == ProxyEntity.TYPE_NAIVE

/**
 * The service runner shared by the app's services: state, binder for the screens, start/stop.
 */
class BaseService {

    /**
     * The ordinal is what ISagerNetService.getState() returns.
     */
    enum class State(val canStop: Boolean = false) {
        /**
         * The order matters: the state crosses AIDL as its ordinal, and SagerConnection indexes
         * State.values() with it, so reordering these entries changes what clients decode.
         */
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }

    /**
     * An exception whose message is shown to the user as is, without a stack trace in the log.
     */
    interface ExpectedException

    /**
     * Being an ExpectedException, it is logged without a stack trace, and its text becomes the
     * Stopped message when no profile is selected.
     */
    class NoProfileException(context: Context) :
        IllegalStateException(context.getString(R.string.vpn_no_profile)), ExpectedException

    /**
     * One outbound of the legacy core's config and the profiles chained into it.
     */
    class IndexEntry(val chain: Map<Int, ProxyEntity>)

    class ProxyConfig(val index: List<IndexEntry>)

    /**
     * The running profile; config and v2rayPoint belong to the legacy core.
     */
    class ProxyInstance(val profile: ProxyEntity) {
        var config: ProxyConfig? = null
        /**
         * Filled by startProcesses; killProcesses closes it and sets it back to null.
         */
        var v2rayPoint: V2RayInstance? = null
    }

    class Data(private val service: Interface) {
        /**
         * Volatile because getState() is served on binder threads, while the runner writes the
         * state on the main thread.
         */
        @Volatile
        var state = State.Idle
        var proxy: ProxyInstance? = null
        var notification: ServiceNotification? = null
        var connectingJob: Job? = null
        var watchdog: Job? = null

        /**
         * This flag ensures the receiver is registered only once across restarts and is
         * unregistered only when it is registered. Android throws if an unregistered receiver is
         * unregistered.
         */
        var receiverRegistered = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    // Any other action, which here means CLOSE, stops without a restart.
                    Action.RELOAD -> service.stopRunner(true)
                    else -> service.stopRunner()
                }
            }
        }

        val binder = Binder(this)

        fun changeState(s: State, msg: String? = null) {
            // A repeat of the same state is dropped unless it carries a message, so a second
            // Stopped that has an error text still reaches the screens.
            if (state == s && msg == null) return
            state = s
            binder.stateChanged(s, msg)
        }
    }

    class Binder(private var data: Data? = null) : ISagerNetService.Stub(), AutoCloseable {
        /**
         * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs
         * state broadcasts on the main thread, inline when the caller is already on it.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        private val callbacks = RemoteCallbackList<ISagerNetServiceCallback>()
        /**
         * Each client's update period in ms, keyed by its callback's binder, so that
         * setBandwidthTimeout and unregisterCallback from the same client find the same entry.
         */
        private val bandwidthTimeouts = ConcurrentHashMap<IBinder, Long>()
        private var bandwidthLoop: Job? = null

        override fun getState(): Int = (data?.state ?: State.Idle).ordinal

        override fun registerCallback(cb: ISagerNetServiceCallback) {
            callbacks.register(cb)
        }

        override fun unregisterCallback(cb: ISagerNetServiceCallback) {
            bandwidthTimeouts.remove(cb.asBinder())
            callbacks.unregister(cb)
        }

        override fun setBandwidthTimeout(cb: ISagerNetServiceCallback, timeout: Long) {
            // A timeout of 0 or less removes the client. A new loop starts only when none is
            // active. For example, clients at 1000 ms and 500 ms share one loop that ticks every
            // 500 ms.
            if (timeout > 0L) bandwidthTimeouts[cb.asBinder()] = timeout else bandwidthTimeouts.remove(cb.asBinder())
            if (bandwidthTimeouts.isNotEmpty() && bandwidthLoop?.isActive != true) {
                bandwidthLoop = scope.launch { sendTraffic() }
            }
        }

        override fun resetRuntimeCaches() {
            FobosRuntimeCacheReset.reset("service-binder")
        }

        private fun broadcast(work: (ISagerNetServiceCallback) -> Unit) {
            // RemoteCallbackList allows only one broadcast at a time, so the lock serialises the
            // traffic loop and the state broadcasts. A client that throws is logged and skipped.
            synchronized(callbacks) {
                val count = callbacks.beginBroadcast()
                try {
                    repeat(count) {
                        try {
                            work(callbacks.getBroadcastItem(it))
                        } catch (e: Exception) {
                            Logs.w(e)
                        }
                    }
                } finally {
                    // finishBroadcast must pair with beginBroadcast even when a callback throws;
                    // otherwise the next beginBroadcast fails.
                    callbacks.finishBroadcast()
                }
            }
        }

        // Rates and totals of the running profile, from the embedded core's status stream.
        private suspend fun sendTraffic() {
            // The loop ends when no client wants updates or the binder is closed. While the
            // service is not Connected, or has no proxy, it keeps ticking without sending
            // anything.
            while (bandwidthTimeouts.isNotEmpty()) {
                // The loop sleeps for the shortest requested period, so every subscribed client
                // gets updates at the fastest client's rate. The break covers the map emptying
                // between the check and this read.
                delay(bandwidthTimeouts.values.minOrNull() ?: break)
                val data = data ?: break
                val proxy = data.proxy ?: continue
                if (data.state != State.Connected) continue
                val stats = FobosSingBoxCoreManager.stats()
                val traffic = TrafficStats(
                    stats.uplinkBytesPerSecond,
                    stats.downlinkBytesPerSecond,
                    stats.uplinkTotalBytes,
                    stats.downlinkTotalBytes,
                )
                broadcast {
                    if (bandwidthTimeouts.containsKey(it.asBinder())) {
                        // isCurrent is always true, because only the running profile is reported.
                        it.trafficUpdated(proxy.profile.id, traffic, true)
                    }
                }
            }
        }

        fun stateChanged(s: State, msg: String?) = scope.launch {
            // The name is read when the coroutine runs. For Connecting and Stopped the proxy is
            // not set, so those broadcasts normally carry a null name; Connected carries the
            // profile's name.
            val profileName = data?.proxy?.profile?.displayName()
            broadcast { it.stateChanged(s.ordinal, profileName, msg) }
        }

        override fun close() {
            // kill drops every registered callback. Cancelling the scope ends the traffic loop and
            // any pending state broadcasts.
            callbacks.kill()
            scope.cancel()
            data = null
        }
    }

    /**
     * Implemented by the service; the runner lives in the default methods.
     */
    interface Interface {
        val data: Data
        val tag: String
        var wakeLock: PowerManager.WakeLock?

        fun createNotification(profileName: String): ServiceNotification

        fun onBind(intent: Intent): IBinder? = data.binder

        /**
         * Starts the runner; stop and reload arrive as the Action broadcasts of SagerNet.
         */
        fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            // A start while running or stopping is ignored.
            if (data.state == State.Idle || data.state == State.Stopped) startRunner()
            // With START_NOT_STICKY, the system does not recreate the service after killing it;
            // running again needs a new start command.
            return Service.START_NOT_STICKY
        }

        /**
         * Called on the IO dispatcher right before startProcesses; it does nothing by default.
         */
        suspend fun preInit() {}

        /**
         * Launches the legacy core for data.proxy.
         */
        suspend fun startProcesses() {
            val proxy = data.proxy ?: return
            proxy.v2rayPoint = V2RayInstance().apply {
                (this@Interface as? welletor.LocalResolver)?.let { withLocalResolver(it) }
                start()
            }
        }

        fun killProcesses() {
            data.proxy?.v2rayPoint?.close()
            data.proxy?.v2rayPoint = null
        }

        fun acquireWakeLock()

        private fun startRunner() {
            val service = this as Service
            data.changeState(State.Connecting)
            // The job is stored so that stopRunner can cancel a start in progress and wait for it
            // before tearing down.
            data.connectingJob = GlobalScope.launch(Dispatchers.Main.immediate) {
                try {
                    // The receiver is registered first, so CLOSE and RELOAD are heard during the
                    // whole start, including the notification's stop action on a start that is
                    // still loading.
                    if (!data.receiverRegistered) {
                        ContextCompat.registerReceiver(
                            service,
                            data.receiver,
                            IntentFilter().apply {
                                addAction(Action.RELOAD)
                                addAction(Action.CLOSE)
                            },
                            ContextCompat.RECEIVER_NOT_EXPORTED,
                        )
                        data.receiverRegistered = true
                    }
                    val profile = withContext(Dispatchers.IO) {
                        SagerDatabase.proxyDao.getById(DataStore.selectedProxy)
                    }
                    // A foreground service must show its notification even when it stops at once.
                    data.notification = createNotification(
                        profile?.displayName() ?: service.getString(R.string.app_name),
                    )
                    // The wake lock is taken before the profile check. A failed start still ends
                    // in stopRunner, which releases it.
                    if (DataStore.acquireWakeLock) acquireWakeLock()
                    FobosAdaptiveEngine.logSelfCheck()
                    // This is thrown only after the notification is shown; the catch below turns
                    // it into a stop that carries the message.
                    if (profile == null) throw NoProfileException(service)
                    DataStore.currentProfile = profile.id
                    DataStore.startedProfile = profile.id
                    data.proxy = ProxyInstance(profile)

                    withContext(Dispatchers.IO) {
                        preInit()
                        startProcesses()
                    }

                    // The state becomes Connected only after preInit and startProcesses return
                    // without throwing; the watchdog starts after that.
                    data.changeState(State.Connected)
                    data.watchdog = FobosWatchdog.start(this@Interface)
                } catch (_: CancellationException) {
                    // stopRunner cancelled the start.
                } catch (e: Throwable) {
                    // Expected failures log only their message; others log the stack trace. In
                    // both cases the readable message reaches the screens as the Stopped message.
                    if (e is ExpectedException) Logs.w("$tag: ${e.readableMessage}") else Logs.w("$tag: start failed", e)
                    stopRunner(false, e.readableMessage)
                } finally {
                    // Cleared however the start ends, so a later stopRunner finds nothing to
                    // cancel.
                    data.connectingJob = null
                }
            }
        }

        fun stopRunner(restart: Boolean = false, msg: String? = null) {
            // Calls that arrive while Stopping are ignored, so a CLOSE during a teardown does not
            // start a second one.
            if (data.state == State.Stopping) return
            data.changeState(State.Stopping)
            val service = this as Service
            GlobalScope.launch(Dispatchers.Main.immediate) {
                // The start is waited for until its cancellation completes, so it cannot set the
                // proxy or the state once the teardown below has begun.
                data.connectingJob?.cancelAndJoin()
                data.watchdog?.cancel()
                data.watchdog = null

                if (data.receiverRegistered) {
                    service.unregisterReceiver(data.receiver)
                    data.receiverRegistered = false
                }
                data.notification?.destroy()
                data.notification = null

                withContext(Dispatchers.IO) {
                    // A failure while closing the core is logged, and the rest of the teardown
                    // still runs.
                    runCatching { killProcesses() }.onFailure { Logs.w("$tag: kill failed", it) }
                }
                wakeLock?.apply {
                    // Released only if still held; the field is cleared either way.
                    if (isHeld) release()
                    wakeLock = null
                }
                data.proxy = null

                // A restart goes from Stopping straight back to Connecting with whatever profile
                // is selected now, and the service stays alive. Otherwise the screens get Stopped
                // with msg, and the service stops itself.
                if (restart) {
                    startRunner()
                } else {
                    data.changeState(State.Stopped, msg)
                    service.stopSelf()
                }
            }
        }
    }
}
