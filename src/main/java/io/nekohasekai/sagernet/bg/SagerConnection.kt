/*
 * Binds a screen to the VPN service and relays the service's AIDL callbacks to a local Callback.
 * connect binds at most once per active connection. onServiceConnected registers the stub callback
 * and resends any bandwidth timeout set earlier. disconnect unregisters, unbinds and clears every
 * reference. Each event from the service is reposted to the main looper, so Callback methods run
 * on the main thread in the order they arrived.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.aidl.AppStats
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.aidl.TrafficStats
import io.nekohasekai.sagernet.ktx.Logs

/**
 * A screen's binding to the running service. Service events reach the Callback on the main thread.
 */
class SagerConnection(private val listenForDeath: Boolean = false) : ServiceConnection, IBinder.DeathRecipient {

    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats, isCurrent: Boolean) {}
        fun statsUpdated(stats: List<AppStats>) {}
        fun profilePersisted(profileId: Long) {}
        fun observatoryResultsUpdated(groupId: Long) {}
        fun routeAlert(type: Int, routeName: String) {}
        fun missingPlugin(profileName: String, pluginName: String) {}
        fun onServiceConnected(service: ISagerNetService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by connect and cleared by disconnect; it stops a second bind, and it skips unbinding
     * when connect was never called.
     */
    private var connectionActive = false
    private var callbackRegistered = false
    private var callback: Callback? = null
    private var binder: IBinder? = null
    /**
     * Remembered so that a timeout set before the service connects, or before a reconnect, is sent
     * once the connection is made.
     */
    private var bandwidthTimeout = 0L

    /**
     * The bound service, null while not connected.
     */
    var service: ISagerNetService? = null
        private set

    private val serviceCallback = object : ISagerNetServiceCallback.Stub() {
        private fun post(work: Callback.() -> Unit) {
            // The callback is read when the event arrives. Events that come after disconnect are
            // dropped, but one that is already posted still runs.
            val callback = callback ?: return
            handler.post { callback.work() }
        }

        override fun stateChanged(state: Int, profileName: String?, msg: String?) =
            post { stateChanged(BaseService.State.values()[state], profileName, msg) }

        override fun trafficUpdated(profileId: Long, stats: TrafficStats, isCurrent: Boolean) =
            post { trafficUpdated(profileId, stats, isCurrent) }

        override fun statsUpdated(statsList: List<AppStats>) = post { statsUpdated(statsList) }

        override fun profilePersisted(profileId: Long) = post { profilePersisted(profileId) }

        override fun observatoryResultsUpdated(groupId: Long) = post { observatoryResultsUpdated(groupId) }

        override fun routeAlert(type: Int, routeName: String) = post { routeAlert(type, routeName) }

        override fun missingPlugin(profileName: String, pluginName: String) =
            post { missingPlugin(profileName, pluginName) }
    }

    /**
     * Traffic updates every timeout ms while connected; 0 stops them.
     */
    fun setBandwidthTimeout(timeout: Long) {
        try {
            // Before the connection exists, service is null and nothing is sent, but the value is
            // still stored for onServiceConnected.
            service?.setBandwidthTimeout(serviceCallback, timeout)
        } catch (e: RemoteException) {
            Logs.w(e)
        }
        bandwidthTimeout = timeout
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        this.binder = binder
        val service = ISagerNetService.Stub.asInterface(binder)
        this.service = service
        try {
            if (listenForDeath) binder.linkToDeath(this, 0)
            // Precondition: no callback is still registered from an earlier connection. A
            // violation throws IllegalStateException, which the RemoteException handler does not
            // catch.
            check(!callbackRegistered)
            service.registerCallback(serviceCallback)
            callbackRegistered = true
            // Only a positive timeout is sent; 0 means this client never asked for traffic
            // updates.
            if (bandwidthTimeout > 0L) service.setBandwidthTimeout(serviceCallback, bandwidthTimeout)
        } catch (e: RemoteException) {
            Logs.w(e)
        }
        // Called directly, not posted; the system delivers bindService callbacks on the main
        // thread.
        callback?.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        unregisterCallback()
        callback?.onServiceDisconnected()
        service = null
        binder = null
    }

    override fun binderDied() {
        // After death the flag is cleared, so no unregister call is attempted later. The screen is
        // told on the main thread.
        service = null
        callbackRegistered = false
        val callback = callback ?: return
        handler.post { callback.onBinderDied() }
    }

    private fun unregisterCallback() {
        val service = service
        if (service != null && callbackRegistered) {
            try {
                service.unregisterCallback(serviceCallback)
            } catch (_: RemoteException) {
            }
        }
        callbackRegistered = false
    }

    /**
     * VpnService is the only service, so every DataStore.serviceMode binds to it.
     */
    fun connect(context: Context, callback: Callback) {
        // A second connect while active is ignored, even when it passes a different callback.
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        // BaseService's onBind returns the same binder for any intent; the SERVICE action only
        // labels the bind.
        val intent = Intent(context, VpnService::class.java).setAction(Action.SERVICE)
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        unregisterCallback()
        if (connectionActive) {
            try {
                // unbindService throws IllegalArgumentException when the binding is not held, and
                // that case is ignored.
                context.unbindService(this)
            } catch (_: IllegalArgumentException) {
                // Not bound.
            }
        }
        connectionActive = false
        if (listenForDeath) {
            try {
                // Unlinking a binder that is not linked throws NoSuchElementException, which is
                // ignored.
                binder?.unlinkToDeath(this, 0)
            } catch (_: NoSuchElementException) {
            }
        }
        binder = null
        service = null
        callback = null
    }
}
