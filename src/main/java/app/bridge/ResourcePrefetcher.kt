package app.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/**
 * Loads a url into an off-screen WebView so its assets land in the WebView cache. Must run on the
 * main thread.
 */
object ResourcePrefetcher {
    @SuppressLint("SetJavaScriptEnabled")
    fun prefetch(context: Context, url: String) {
        // The WebView is neither kept nor attached to a layout; only the resources it loads
        // matter.
        WebView(context).apply {
            // JavaScript and DOM storage are on so the page's scripts run and request what they
            // would on a real load.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            loadUrl(url)
        }
    }
}
