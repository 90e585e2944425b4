/*
 * Holds the application instance and the static helpers that other code reaches through the
 * companion: system-service lookups, the current profile, and control of the VPN service. The
 * instance is stored in attachBaseContext, before onCreate, so the companion getters work from the
 * first callback on. Starting uses an explicit foreground-service intent. Stop and reload are
 * package-scoped broadcasts, which the running service's receiver turns into stopRunner calls.
 * reloadNetwork passes the active network's transport kind to the core.
 */
package io.nekohasekai.sagernet

import android.app.ActivityManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.PowerManager
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.utils.CrashHandler
import welletor.Welletor

class SagerNet : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set here rather than in onCreate, so anything that reads application from onCreate
        // onward finds it already set.
        application = this
    }

    override fun onCreate() {
        super.onCreate()
        CrashHandler.install()
    }

    companion object {

        @JvmStatic
        lateinit var application: SagerNet

        /**
         * Each of these getters looks the system service up again on every access; none of them
         * caches the result.
         */
        val connectivity: ConnectivityManager
            get() = application.getSystemService(ConnectivityManager::class.java)
        val power: PowerManager
            get() = application.getSystemService(PowerManager::class.java)
        val activity: ActivityManager
            get() = application.getSystemService(ActivityManager::class.java)

        /** Whether the service runs; MainActivity sets it from the service state. */
        @Volatile
        var started = false

        /** The profile DataStore.currentProfile names, read from the database. */
        val currentProfile: ProxyEntity?
            get() = DataStore.currentProfile.takeIf { it > 0L }?.let { SagerDatabase.proxyDao.getById(it) }

        /** Opens MainActivity, e.g. from the system VPN settings. */
        fun configureIntent(context: Context): PendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent().setComponent(ComponentName(context, "io.nekohasekai.sagernet.ui.MainActivity"))
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        /**
         * VpnService is the one service: in VPN mode (Key.MODE_VPN) it runs, and it stops itself
         * in any other mode (VpnService.onStartCommand).
         */
        fun startService() = ContextCompat.startForegroundService(
            application,
            Intent(application, VpnService::class.java),
        )

        /**
         * setPackage keeps the broadcast inside this app. BaseService's receiver maps CLOSE to
         * stopRunner() and RELOAD to stopRunner(true), so reload means stop and then start again.
         */
        fun stopService() = application.sendBroadcast(Intent(Action.CLOSE).setPackage(application.packageName))

        fun reloadService() = application.sendBroadcast(Intent(Action.RELOAD).setPackage(application.packageName))

        /** Tells the core which kind of network it now runs over. */
        fun reloadNetwork(network: Network) {
            val caps = connectivity.getNetworkCapabilities(network)
            // The checks run in order, so a network that reports both cellular and Wi-Fi
            // transports counts as cellular. Null capabilities give unknown.
            val type = when {
                caps == null -> "unknown"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
            // The type is set before interfaceUpdate is called, so the update runs with the new
            // type already in place.
            Welletor.setNetworkType(type)
            Welletor.interfaceUpdate()
        }
    }
}
