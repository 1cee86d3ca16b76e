/*
 * Builds and posts the one status notification for the VPN service, on a low-importance channel
 * that is created as soon as an instance is constructed. createNotification turns a connected flag
 * into a silent notification whose tap reopens MainActivity. Only while connected, the
 * notification is also ongoing and carries a Disconnect action aimed at DualityVpnService.
 * updateNotification rebuilds it and posts it under NOTIFICATION_ID, so it replaces the one
 * already shown. A connection start time is kept separately, set by markConnectionStart and reset
 * to zero by clearConnectionStart.
 */
package com.jalravel.duality.xray

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.jalravel.duality.MainActivity

class NotificationHandler(private val context: Context) {
    
    companion object {
        /**
         * Every post uses this one id, so each updateNotification replaces the existing
         * notification instead of adding another.
         */
        const val NOTIFICATION_ID = 1
        /**
         * Must match the id registered in createNotificationChannel; from Android O on, a
         * notification posted to a channel that does not exist is not shown.
         */
        const val CHANNEL_ID = "duality_vpn_channel"
        /**
         * The Disconnect button sends an intent carrying this action string, and it is recognised
         * only by that value.
         */
        private const val ACTION_DISCONNECT = "com.jalravel.duality.xray.ACTION_DISCONNECT"
    }
    
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Zero means nothing is being timed; otherwise it holds epoch milliseconds from
     * System.currentTimeMillis.
     */
    private var connectionStartTime: Long = 0L
    
    init {
        // The channel is created before any notification can be built, so CHANNEL_ID already names
        // a real channel.
        createNotificationChannel()
    }
    
    fun createNotification(connected: Boolean, status: String? = null): Notification {
        val (contentTitle, contentText) = getNotificationContent(connected, status)
        
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the context may not be an activity; CLEAR_TASK drops the
            // existing task so MainActivity starts fresh.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Android 12 and later require the mutability flag; FLAG_UPDATE_CURRENT lets a matching
        // existing PendingIntent take the new intent's extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(connected)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        
        if (connected) {
            val disconnectIntent = Intent(context, DualityVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            // Request code 1 keeps this PendingIntent apart from the content intent, which uses 0.
            val disconnectPendingIntent = PendingIntent.getService(
                context,
                1,
                disconnectIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Disconnect",
                disconnectPendingIntent
            )
        }
        
        return builder.build()
    }
    
    fun updateNotification(connected: Boolean, status: String? = null) {
        val notification = createNotification(connected, status)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Duality VPN",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                description = "VPN connection status notifications"
            }
            // Calling this again for an existing id updates only the name and description, so the
            // importance set the first time stays.
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    fun markConnectionStart() {
        connectionStartTime = System.currentTimeMillis()
    }
    
    fun clearConnectionStart() {
        connectionStartTime = 0L
    }
    
    private fun getNotificationContent(connected: Boolean, status: String?): Pair<String, String> {
        // The title is the same in both cases; only the text follows the connected flag.
        return if (connected) {
            "Duality VPN" to "Connected"
        } else {
            "Duality VPN" to "Disconnected"
        }
    }
    
    private fun getConnectionDuration(): String {
        if (connectionStartTime == 0L) return ""
        
        val duration = System.currentTimeMillis() - connectionStartTime
        val seconds = (duration / 1000) % 60
        val minutes = (duration / (1000 * 60)) % 60
        val hours = duration / (1000 * 60 * 60)
        
        return when {
            hours > 0 -> "%02d:%02d:%02d".format(hours, minutes, seconds)
            minutes > 0 -> "%02d:%02d".format(minutes, seconds)
            else -> "00:%02d".format(seconds)
        }
    }
}
