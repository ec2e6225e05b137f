/*
 * Pairs one scheduled notification with the time of its next occurrence.
 */
package tech.pritafen.ralrirel.android.service.model

data class NotificationSchedulingData(
    val nextOccurrence: Long,
    val notification: ScheduledNotification
)
