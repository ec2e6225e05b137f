/*
 * Turns a scheduled local push broadcast into a visible notification. The receiver reads a
 * JSON-encoded LocalPushInput from the intent and builds a notification whose tap opens the push's
 * deeplink. It starts removal of the stored schedule in the background, then posts the
 * notification.
 */
package tech.pritafen.ralrirel.android.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import push.ScheduledNotificationRemover
import tech.pritafen.ralrirel.android.service.model.LocalPushInput
import tech.pritafen.ralrirel.android.utils.JsonUtils

class LocalPushNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val json = intent.getStringExtra("local_push_input")
        val localPush = JsonUtils.getBaseGson().fromJson(json, LocalPushInput::class.java)
        // The same hash serves as notification id and PendingIntent request code, so pushes
        // sharing an id replace each other.
        val notificationId = localPush.id.hashCode()
        // FLAG_UPDATE_CURRENT refreshes an existing intent with this request code instead of
        // keeping its old deeplink.
        val pendingIntent = PendingIntent.getActivity(context, notificationId, Intent(Intent.ACTION_VIEW,
            Uri.parse(localPush.deeplink)), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // On Android 8 and later the notification appears only if a channel with this id exists.
        val builder = NotificationCompat.Builder(context, "default_local_push_channel_id")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(localPush.title)
            .setContentText(localPush.message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        val notificationManagerCompat = NotificationManagerCompat.from(context)

        val ioScope = CoroutineScope(Dispatchers.IO)

        // The remover runs on an IO scope created per broadcast; notify below does not wait for it
        // to finish.
        with(ScheduledNotificationRemover(localPush)) {
            ioScope.launch { remove() }
        }

        notificationManagerCompat.notify(notificationId, builder.build())
    }
}
