/*
 * Focuses a page element found by a CSS selector, then focuses the WebView itself.
 */
package app.bridge

import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import tech.pritafen.ralrirel.android.service.model.WebUIFocusModel

object WebViewFocuser {
    fun focusElement(model: WebUIFocusModel, webView: WebView) {
        // The selector is quoted as a JS string literal, and an invalid selector is caught and
        // logged rather than thrown.
        webView.evaluateJavascript(
            """
            try {
               document.querySelector(${JSONObject.quote(model.querySelector)})?.focus();
            } catch(e) {
                console.debug("focusElement error: ", e);
            }
            true;
        """, null
        )
        webView.requestFocus(View.FOCUS_DOWN)
    }
}
