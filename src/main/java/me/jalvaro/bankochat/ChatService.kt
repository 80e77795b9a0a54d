/*
 * A foreground service that keeps the process, and so the relay link, alive while the app is in
 * the background, and shows one persistent notification with the relay status line.
 */
package me.jalvaro.bankochat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * The service holds no state of its own: the status text and the running flag live in the
 * companion, so update can be called before the service exists or after it is gone.
 */
class ChatService : Service() {

    /**
     * Nothing binds to this service; it is only started and stopped through the companion's start
     * and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A service started with startForegroundService has to call startForeground soon after, or the
     * system stops it with an error. It is called here on every start command with the last text
     * given to update, so a status set before the service started is shown at once.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, build(this, status))
        // START_STICKY makes the system recreate the service after killing the process and call
        // this again with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared here so that a later update only stores its text and doesn't post a status
        // notification with no service behind it.
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "status"
        private const val NOTIFICATION_ID = 1

        /**
         * Volatile so a text written on one thread is seen by whichever thread builds the next
         * notification.
         */
        @Volatile private var status = ""
        @Volatile private var running = false

        fun start(context: Context) {
            // Set before the start request, so an update that lands before onStartCommand already
            // posts the notification; startForeground then reuses the same ID.
            running = true
            context.startForegroundService(Intent(context, ChatService::class.java))
        }

        fun stop(context: Context) {
            running = false
            context.stopService(Intent(context, ChatService::class.java))
        }

        /** Sets the status line, and shows it at once while the service runs. */
        fun update(context: Context, text: String) {
            status = text
            // While not running, only the stored text changes, and onStartCommand shows it when
            // the service next starts.
            if (running) {
                context.getSystemService(NotificationManager::class.java)!!
                    .notify(NOTIFICATION_ID, build(context, text))
            }
        }

        private fun build(context: Context, text: String): Notification {
            // Creating a channel that already exists does nothing beyond updating its name, so
            // doing it on every build is harmless. IMPORTANCE_MIN keeps the status quiet.
            val manager = context.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.channel_status), NotificationManager.IMPORTANCE_MIN),
            )
            // FLAG_IMMUTABLE is required for pending intents on newer Android versions; a tap just
            // brings up MainActivity.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
            )
            return Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_banko)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build()
        }
    }
}
