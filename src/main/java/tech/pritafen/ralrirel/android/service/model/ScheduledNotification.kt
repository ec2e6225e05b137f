/*
 * Holds the id, title, message and deeplink of a scheduled notification.
 */
package tech.pritafen.ralrirel.android.service.model

data class ScheduledNotification(
    val id: String,
    val title: String,
    val message: String,
    val deeplink: String
)
