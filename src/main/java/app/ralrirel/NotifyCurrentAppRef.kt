/*
 * Forwards an event name and its parameters to the machine's current app.
 */
package app.ralrirel

import tech.pritafen.ralrirel.android.RalrirelMachine

class NotifyCurrentAppRef(private val machine: RalrirelMachine) :
    (String, Any?) -> Unit {
    override fun invoke(event: String, params: Any?) {
        machine.notifyCurrentRalrirelApp(
            event,
            params,
        )
    }
}
