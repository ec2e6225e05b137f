/*
 * Manages local push notifications for one super app instance: it reads and requests the
 * notification and exact-alarm permissions, posts or schedules a broadcast to
 * LocalPushNotificationReceiver carrying the input as JSON, and records each scheduled push in
 * PreferencesStore so it can be listed or cancelled. Every method gets its Android context through
 * StoreHolder using superApp.instanceId, and the permission requests cast that context to
 * BasePlayerActivity. sendLocalPush checks the notification permission first and, for a delayed
 * push, the schedule permission, so callers normally run requestNotificationPermission and then
 * requestSchedulePermission before scheduling. Records are keyed by scheduleKey, which ties
 * storeScheduledNotification, getScheduledNotifications and cancelLocalPush together.
 */
package app.bridge

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.ralrirel.StoreHolder
import app.ralrirel.SuperAppInstance
import kotlinx.coroutines.suspendCancellableCoroutine
import app.loader.BasePlayerActivity
import tech.pritafen.ralrirel.android.receiver.LocalPushNotificationReceiver
import tech.pritafen.ralrirel.android.service.model.CancelLocalPushInput
import tech.pritafen.ralrirel.android.service.model.LocalPushInput
import tech.pritafen.ralrirel.android.service.model.NotificationPermissionOutput
import tech.pritafen.ralrirel.android.service.model.NotificationPermissionStatus
import tech.pritafen.ralrirel.android.service.model.NotificationSchedules
import tech.pritafen.ralrirel.android.service.model.NotificationSchedulingData
import tech.pritafen.ralrirel.android.service.model.ScheduledNotification
import tech.pritafen.ralrirel.android.utils.JsonUtils

class NotificationService(private val superApp: SuperAppInstance) {
    /**
     * Reports only GRANTED or DENIED from areNotificationsEnabled and never BLOCKED; the check
     * also reflects the user turning notifications off in system settings, not just the runtime
     * permission.
     */
    fun getNotificationPermission(): NotificationPermissionOutput {
        val context = StoreHolder.defaultStore.getOrCreateContext(superApp.instanceId).getAndroidUIContext()
        val notificationManager = NotificationManagerCompat.from(context)
        val areNotificationsEnabled = notificationManager.areNotificationsEnabled()
        return if (areNotificationsEnabled) {
            NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
        } else {
            NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS and then maps the answer. Below Android 13 (TIRAMISU) the result
     * is always GRANTED, whatever the request returned. From 13 on, a grant gives GRANTED. A
     * refusal gives BLOCKED when the system says no rationale should be shown, which after a
     * refusal means the dialog will not appear again, and DENIED otherwise.
     */
    suspend fun requestNotificationPermission(): NotificationPermissionOutput {
        val activity = StoreHolder.defaultStore.getOrCreateContext(superApp.instanceId)
            .getAndroidUIContext() as BasePlayerActivity
        // The returned call yields the permission results once the user has answered
        val isGranted = activity.requestPermissions(listOf(android.Manifest.permission.POST_NOTIFICATIONS))()
            .containsValue(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (isGranted) {
                return NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
            }

            val shouldShowRationale = ActivityCompat
                .shouldShowRequestPermissionRationale(
                    activity,
                    (Manifest.permission.POST_NOTIFICATIONS)
                )

            if (!shouldShowRationale) {
                return NotificationPermissionOutput(NotificationPermissionStatus.BLOCKED)
            }

            return NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
        } else {
            return NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
        }
    }

    /**
     * Throws first if notifications are not enabled. When delayInMilliseconds is zero or negative
     * it posts at once; otherwise it sets an exact alarm and records it.
     */
    suspend fun sendLocalPush(input: LocalPushInput) {

        if (getNotificationPermission().status != NotificationPermissionStatus.GRANTED) {
            throw Exception("NotificationService.sendLocalPush.notificationPermissionDenied")
        }

        val context = StoreHolder.defaultStore.getOrCreateContext(superApp.instanceId).getAndroidUIContext()

        // Channels exist only from Android 8 (O). Creating the same id again on every call keeps
        // the user's changes to the channel and only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                DEFAULT_LOCAL_PUSH_CHANNEL_ID,
                "Local Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "Channel for local notifications"
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }


        // The receiver gets the whole input serialized as JSON under LOCAL_PUSH_INPUT_EXTRA.
        val intent = Intent(context, LocalPushNotificationReceiver::class.java).apply {
            putExtra(LOCAL_PUSH_INPUT_EXTRA, JsonUtils.getBaseGson().toJson(input))
        }

        // The request code is the id's hashCode, so each id maps to one PendingIntent. Scheduling
        // the same id again replaces its extras through FLAG_UPDATE_CURRENT. Extras play no part
        // in PendingIntent matching, so only the receiver class and this code identify it, and
        // cancelLocalPush rebuilds both to find it.
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
            context,
            input.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // An immediate push skips the alarm, the schedule permission check and the stored record,
        // and delivers the broadcast directly.
        if (input.delayInMilliseconds <= 0) {
            context.sendBroadcast(intent)
            return
        }

        if (getSchedulePermission().status != NotificationPermissionStatus.GRANTED) {
            throw Exception("NotificationService.sendLocalPush.localPushSchedulingPermissionDenied")
        }

        // This is a wall-clock time to match RTC_WAKEUP; for example, now at 1,000,000 ms plus a
        // 5,000 ms delay fires at 1,005,000 ms.
        val triggerTime = System.currentTimeMillis() + input.delayInMilliseconds

        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From Android 6 (M), setExactAndAllowWhileIdle lets the alarm fire during Doze; older
        // versions use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        }

        // The stored time reads the clock again, so it can be a few milliseconds later than
        // triggerTime.
        storeScheduledNotification(
            NotificationSchedulingData(
                System.currentTimeMillis() + input.delayInMilliseconds,
                ScheduledNotification(
                    input.id,
                    input.title,
                    input.message,
                    input.deeplink
                )
            )
        )
    }

    private suspend fun storeScheduledNotification(notificationSchedulingData: NotificationSchedulingData) {
        // With no PreferencesStore the alarm is still set but is not recorded, so
        // getScheduledNotifications will not list it.
        val store = PreferencesStore.instance ?: return
        // Each id has one key, so scheduling an id again overwrites its earlier record.
        val keyName = scheduleKey(notificationSchedulingData.notification.id)
        val json = JsonUtils.getBaseGson().toJson(notificationSchedulingData)
        val key = stringPreferencesKey(keyName)
        store.dataStore.edit { it[key] = json }
    }

    /**
     * Grants scheduling only when notifications are enabled and, from Android 12 (S), the app may
     * also set exact alarms. Below 12 it mirrors getNotificationPermission. It never returns
     * BLOCKED.
     */
    fun getSchedulePermission(): NotificationPermissionOutput {
        val notificationPermission = getNotificationPermission()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val context = StoreHolder.defaultStore.getOrCreateContext(superApp.instanceId).getAndroidUIContext()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            if (alarmManager.canScheduleExactAlarms() && notificationPermission.status == NotificationPermissionStatus.GRANTED) {
                return NotificationPermissionOutput(NotificationPermissionStatus.GRANTED)
            }

            return NotificationPermissionOutput(NotificationPermissionStatus.DENIED)
        } else {
            return if (notificationPermission.status == NotificationPermissionStatus.GRANTED)
                (NotificationPermissionOutput(NotificationPermissionStatus.GRANTED))
            else
                (
                        NotificationPermissionOutput(
                            NotificationPermissionStatus.DENIED
                        )
                        )
        }
    }

    /**
     * Throws unless notifications are enabled. It returns at once when scheduling is already
     * allowed, and otherwise opens the exact-alarm settings screen and suspends until the activity
     * reports back.
     */
    suspend fun requestSchedulePermission(): NotificationPermissionOutput {
        if (getNotificationPermission().status != NotificationPermissionStatus.GRANTED) {
            throw Exception("NotificationService.requestSchedulePermission.notificationPermissionDenied")
        }

        val schedulePermission = getSchedulePermission()
        if (schedulePermission.status == NotificationPermissionStatus.GRANTED) {
            return schedulePermission
        }

        val activity =
            StoreHolder.defaultStore.getOrCreateContext(superApp.instanceId).getAndroidUIContext() as BasePlayerActivity
        return requestExactAlarmPermission(activity)
    }

    /**
     * Rebuilds the list from every stored key with the schedule prefix and skips keys whose value
     * reads back as null. With no PreferencesStore the list is empty.
     */
    suspend fun getScheduledNotifications(): NotificationSchedules {
        val keys = getScheduledKeys()
        val notifications = ArrayList<NotificationSchedulingData>()
        keys.forEach {
            val data = PreferencesStore.instance?.getString(it)
            if (data != null) {
                val scheduleNotification: NotificationSchedulingData = JsonUtils.getBaseGson().fromJson(
                    data,
                    NotificationSchedulingData::class.java
                )
                notifications.add(scheduleNotification)
            }
        }

        return NotificationSchedules(notifications)
    }

    suspend fun cancelLocalPush(input: CancelLocalPushInput) {
        val context = StoreHolder.defaultStore.getOrCreateContext(superApp.instanceId).getAndroidUIContext()

        // The JSON extra here is a CancelLocalPushInput, not a LocalPushInput. Because extras take
        // no part in PendingIntent matching, the same receiver class and id hashCode still
        // identify the alarm that sendLocalPush set.
        val intent = Intent(context, LocalPushNotificationReceiver::class.java).apply {
            putExtra(LOCAL_PUSH_INPUT_EXTRA, JsonUtils.getBaseGson().toJson(input))
        }

        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
            context,
            input.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(
            Context.ALARM_SERVICE
        ) as AlarmManager

        // Cancelling when no alarm is pending has no effect, and the stored record is removed
        // either way.
        alarmManager.cancel(pendingIntent)

        val keyName = scheduleKey(input.id)

        PreferencesStore.instance?.removeKey(keyName)
    }

    private suspend fun getScheduledKeys(): ArrayList<String> {
        // Keys are filtered by the bare prefix, so any key starting with ScheduledNotifications is
        // counted, not only those built by scheduleKey.
        val keys = PreferencesStore.instance?.getAllKeys() ?: arrayOf()
        return ArrayList(
            keys.filter {
                it.startsWith(KEY_PREFIX)
            }
        )
    }

    companion object {
        private const val KEY_PREFIX = "ScheduledNotifications"
        private const val DEFAULT_LOCAL_PUSH_CHANNEL_ID = "default_local_push_channel_id"
        private const val LOCAL_PUSH_INPUT_EXTRA = "local_push_input"

        /**
         * Opens the system screen for SCHEDULE_EXACT_ALARM for this package and leaves the
         * coroutine suspended until BasePlayerActivity resumes the continuation it is handed;
         * nothing in this method resumes it.
         */
        suspend fun requestExactAlarmPermission(activity: BasePlayerActivity): NotificationPermissionOutput {
            return suspendCancellableCoroutine { continuation ->
                val intent = Intent().apply {
                    action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                    data = Uri.parse("package:${activity.packageName}")
                }

                activity.startActivityForResult(intent, 2025)
                // Resumed by the activity once the settings screen returns
                activity.setNotificationContinuation(continuation)
            }
        }

        /**
         * For example, id "abc" gives "ScheduledNotifications_abc".
         */
        fun scheduleKey(id: String) = "${KEY_PREFIX}_$id"
    }
}
