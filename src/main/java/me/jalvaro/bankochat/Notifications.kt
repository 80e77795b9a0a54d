/*
 * Message notifications, one per conversation, tagged with the peer's fingerprint. Tapping one
 * opens that conversation through the activity's deep link.
 */
package me.jalvaro.bankochat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Each peer's notification is addressed by the pair (fingerprint tag, MESSAGE_ID). Its ID is 2,
 * apart from the status notification's 1, so code that clears ID 2 leaves the status notification
 * alone.
 */
object Notifications {
    const val SCHEME = "bankochat"
    const val HOST = "conversation"

    private const val CHANNEL = "messages"
    private const val MESSAGE_ID = 2

    fun showMessage(context: Context, fingerprint: String, title: String, unread: Int) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH),
        )
        // MainActivity takes the last path segment of this link as the fingerprint to open.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$SCHEME://$HOST/$fingerprint"), context, MainActivity::class.java)
        // A request code per peer, alongside a link per peer, means that FLAG_UPDATE_CURRENT
        // refreshing one peer's intent never retargets another's.
        val open = PendingIntent.getActivity(
            context, fingerprint.hashCode(), link,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_banko)
            .setContentTitle(title)
            .setContentText(if (unread == 1) "1 new message" else "$unread new messages")
            .setNumber(unread)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Posting again with the same tag replaces that peer's earlier notification instead of
        // adding a second one.
        manager.notify(fingerprint, MESSAGE_ID, notification)
    }

    fun cancelMessage(context: Context, fingerprint: String) {
        context.getSystemService(NotificationManager::class.java)!!.cancel(fingerprint, MESSAGE_ID)
    }

    fun cancelMessages(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // activeNotifications lists only this app's notifications, and the ID filter keeps the
        // status notification out of the cancel loop.
        manager.activeNotifications.filter { it.id == MESSAGE_ID }.forEach { manager.cancel(it.tag, it.id) }
    }
}
