package tech.pritafen.ralrirel.android

class RalrirelApp (
    notifyCurrentRalrirelApp: (eventName: String, data: Any?) -> Unit,
    private val sendNavigationBackFn: () -> Unit
) {
    /**
     * Events published here are forwarded to the current app through notifyCurrentRalrirelApp.
     */
    val eventBus: EventBus = EventBus(notifyCurrentRalrirelApp)

    fun sendNavigationBack() {
        sendNavigationBackFn()
    }
}
