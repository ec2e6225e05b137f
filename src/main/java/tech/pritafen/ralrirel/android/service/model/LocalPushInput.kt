/*
 * Holds the id, title, message, deeplink and millisecond delay of one local push.
 */
package tech.pritafen.ralrirel.android.service.model

data class LocalPushInput(
    val id: String,
    val title: String,
    val message: String,
    val deeplink: String,
    val delayInMilliseconds: Long
)
