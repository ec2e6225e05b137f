/*
 * Forwards WebView events to the loader fragment. Main-frame load errors, HTTP errors and renderer
 * crashes show its error screen, and a finished page stops its loading state. Each page start
 * hands the view to the message processor. Main-frame navigation is kept to the host of baseUrl,
 * while subframe navigation always passes through.
 */
package app.loader

import android.graphics.Bitmap
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.MessageProcessor
import java.lang.ref.WeakReference
import java.net.URL

internal class AppWebViewClient(
    private val host: RalrirelAppLoaderFragment,
    private val baseUrl: String,
    private val messageProcessor: MessageProcessor,
) : WebViewClient() {

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        host.showErrorScreen()
        // Returning true tells WebView the crash was handled, so the app process is not killed
        // along with the renderer.
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        if (request == null) {
            return false
        }
        if (request.isForMainFrame) {
            val mainHost = URL(baseUrl).host
            val newHost = request.url?.host
            val newDomainIsSame = mainHost.equals(newHost, ignoreCase = true)
            val shouldBlockSubDomain = !newDomainIsSame
            if (shouldBlockSubDomain) {
                Log.d("navigation", "blocked domain change from ($mainHost) to ($newHost)")
            }
            return shouldBlockSubDomain
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        host.stopLoading("onPageFinished")
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        if (view != null) {
            // The view is held weakly so the processor does not keep a destroyed WebView alive.
            messageProcessor.webViewRef = WeakReference(view)
        }
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        if (request != null && request.isForMainFrame) {
            host.showErrorScreen()
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        if (request != null && request.isForMainFrame) {
            host.showErrorScreen()
        }
        super.onReceivedError(view, request, error)
    }

}
