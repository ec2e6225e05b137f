/*
 * Exposes postMessage to page JavaScript and converts each raw string into a bridge message, which
 * it passes on with its WebView to the processor.
 */
package app.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView

import tech.pritafen.ralrirel.android.service.model.BridgeUtils

class JsBridge(private val webView: WebView, private val messageProcessor: MessageProcessor) {
    @JavascriptInterface
    fun postMessage(bridgeMessage: String) {
        val message = BridgeUtils.toBridgeMessageInput(bridgeMessage)
        messageProcessor.processRalrirelMessage(message, webView)
    }
}
