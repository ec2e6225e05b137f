/*
 * Asks the loaded page to go back by injecting script through the message processor.
 */
package app.ralrirel

import app.bridge.MessageProcessor

class NavigationBackRef(private val processor: MessageProcessor) :
    () -> Unit {
    override fun invoke() {
        // The script uses the page's own navigation when window.RALRIREL exists, otherwise posts a
        // close message through the Android bridge if present; errors are caught and logged to the
        // page console.
        processor.injectJs(
            """
            try {
                if(window.RALRIREL){
                    window.RALRIREL.navigation.back()
                } else {
                    if (window.RalrirelAndroidBridge) {
                        window.RalrirelAndroidBridge.postMessage(JSON.stringify( { "methodName": "close", "promiseId": "", "args": {} }))
                    }
                }               
            } catch(e) {
                console.debug('Error RALRIREL.navigation.back()');
                console.debug(e.message);
            }
        """
        )
    }
}
