/*
 * Answers new-window requests by swapping the shown web view for a fresh one that shares its
 * clients, and removes closed windows other than the activity's main view.
 */
package app.loader

import android.os.Message
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

class PopupWebChromeClient(
    private val activity: RalrirelWebFlowActivity,
    private val webView: WebView
) :
    WebChromeClient() {
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        Log.d(
            RalrirelWebFlowActivity::class.simpleName,
            "onCreateWindow: Creating popup window"
        )
        val popupWeb =
            WebView(activity)
        // Same clients as the opener, so the same navigation callbacks run for the popup.
        popupWeb.settings.javaScriptEnabled = true
        popupWeb.settings.domStorageEnabled = true
        popupWeb.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        popupWeb.settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 15; Build/TP1A.220624.014; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/Mobile Safari/537.36"
        popupWeb.webViewClient = webView.webViewClient
        popupWeb.webChromeClient = webView.webChromeClient
        // The opener leaves the layout and the progress bar is set up again while the popup loads.
        activity.rootLayout?.removeView(view)
        activity.setupProgressBar()
        // WebView loads the popup only after it is handed over through the message's transport and
        // the message is sent; returning true confirms the window.
        val transport =
            resultMsg?.obj as? WebView.WebViewTransport
        transport?.setWebView(popupWeb)
        resultMsg?.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView?) {
        Log.d(
            RalrirelWebFlowActivity::class.simpleName,
            "onCloseWindow: Closing popup window"
        )
        super.onCloseWindow(window)
        if (window != null && window != activity.webView) {
            activity.rootLayout?.removeView(window)
        }
    }
}
