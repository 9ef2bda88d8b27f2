/*
 * Keeps the app running as a foreground service. start asks the system to start the service in the
 * foreground, and each onStartCommand creates the notification channel, builds an ongoing
 * low-importance notification and promotes the service with it. Nothing can bind to the service.
 */
package com.velleria.yinchaoclient.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.velleria.yinchaoclient.R

/**
 * Runs in the foreground with an ongoing notification once a voice room is entered, so the room
 * goes on while the app is in the background.
 */
class KeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.keep_alive_channel),
            NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        val notification : Notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_speakerphone)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.keep_alive_text))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY asks the system to recreate the service after it kills it. onStartCommand
        // may then get a null intent, which this method never reads.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID : String = "keep_alive"
        private const val NOTIFICATION_ID : Int = 1

        fun start(context: Context) {
            context.startForegroundService(Intent(context, KeepAliveService::class.java))
        }
    }
}
