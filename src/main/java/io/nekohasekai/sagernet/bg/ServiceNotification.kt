/*
 * Puts the service into the foreground with an ongoing notification that names the profile, and
 * takes it out again on destroy(). The channel is created on every construction. visible picks low
 * rather than minimum importance and priority. Tapping the notification opens the main screen. Its
 * stop action sends CLOSE, which the service's receiver turns into stopRunner().
 */
package io.nekohasekai.sagernet.bg

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet

/**
 * The foreground notification of a running service; shown on creation, removed by destroy().
 */
class ServiceNotification(
    private val service: BaseService.Interface,
    profileName: String,
    channel: String,
    visible: Boolean = false,
) {
    companion object {
        /**
         * One fixed id, so each new instance replaces the previous notification instead of adding
         * another.
         */
        const val NOTIFICATION_ID = 1
    }

    init {
        val context = service as Service
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(
                channel,
                if (visible) NotificationManagerCompat.IMPORTANCE_LOW else NotificationManagerCompat.IMPORTANCE_MIN,
            ).setName(context.getString(R.string.vpn_service_channel)).build(),
        )
        val stop = PendingIntent.getBroadcast(
            context,
            0,
            Intent(Action.CLOSE).setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(profileName)
            .setContentIntent(SagerNet.configureIntent(context))
            .setOngoing(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(if (visible) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MIN)
            .addAction(0, context.getString(R.string.vpn_service_stop), stop)
            .build()
        // This runs in the constructor, so creating an instance is what moves a service started
        // with startForegroundService into the foreground.
        context.startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Leaves the foreground and removes the notification in the same call.
     */
    fun destroy() {
        (service as Service).stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }
}
