/*
 * Holds a list of notification schedules as a single value.
 */
package tech.pritafen.ralrirel.android.service.model

data class NotificationSchedules(
    val schedules: List<NotificationSchedulingData>,
)
