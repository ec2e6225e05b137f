/*
 * Wraps a NotificationPermissionStatus in a var, so callers can reassign status after creation.
 */
package tech.pritafen.ralrirel.android.service.model

data class NotificationPermissionOutput(
    var status: NotificationPermissionStatus
)
