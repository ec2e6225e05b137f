/*
 * Prefixes every channel before notifying the current app, so publish("cart", x) sends event
 * "user-cart".
 */
package tech.pritafen.ralrirel.android

class EventBus(
    private val notifyCurrentRalrirelApp: (eventName: String, data: Any?) -> Unit
) {
    val DEFAULT_PUBLIC_CHANNEL = "user-"
    /**
     * Publishes data on a public channel.
     */
    fun publish(channel: String, data: Any?) {
        notifyCurrentRalrirelApp(DEFAULT_PUBLIC_CHANNEL + channel, data)
    }
}
