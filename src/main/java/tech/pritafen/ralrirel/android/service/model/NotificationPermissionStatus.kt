/*
 * Lists three notification permission states: GRANTED, DENIED and BLOCKED.
 */
package tech.pritafen.ralrirel.android.service.model

enum class NotificationPermissionStatus {
    GRANTED,
    DENIED,
    BLOCKED
}
