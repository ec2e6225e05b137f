/*
 * Drives the web flow from WebView callbacks, keeping its state on the activity. Each main-frame
 * navigation is counted, recorded, then checked against the limit, the allowed domains and the
 * stop pattern, ending the activity with success or an error. Main-frame load errors and a lost
 * render process end it with an error. A finished page triggers the one-time onLoad script and
 * shows the web view in place of the progress bar.
 */
package app.loader

import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import java.net.URL
import tech.pritafen.ralrirel.android.service.model.RecordedNavigation
import tech.pritafen.ralrirel.android.service.model.WebFlowOutput
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

class FlowWebViewClient(
    private val activity: RalrirelWebFlowActivity
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The activity flag limits the onLoad script to the first finished page, not every
        // navigation.
        if (!activity.onLoadScriptInjected) {
            activity.onLoadScriptInjected = true
            val input = activity.flowInput
            input?.onLoadJsScript.let {
                if (input != null && it != null) {
                    Log.d("RalrirelWebFlowActivity", "executing onLoadJsScript...")
                    activity.injectJavaScript(it)
                }
            }
        }
        
        // With keepLoadingScreenUntilDomainChange, the web view stays hidden until a page on a
        // different host than startUrl finishes loading; a page with no host, such as about:blank
        // or a data page, is no change of domain.
        if (activity.flowInput?.keepLoadingScreenUntilDomainChange == true) {
            val host = url?.let { Uri.parse(it).host }
            if (host != null && URL(activity.flowInput?.startUrl).host != host) {
                attachWebView(view)
            }
        } else {
            attachWebView(view)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request gives the string "null" here, but the main-frame check then fails and
        // false is returned.
        val urlString = request?.url.toString()
        // Subframe and resource requests skip every check and load normally.
        if (request?.isForMainFrame == true) {
            activity.navigationCount += 1
            // The increment comes first, so with a limit of 3 the fourth main-frame navigation
            // ends the flow unrecorded.
            if (activity.navigationCount > activity.navigationLimit) {
                Log.i(RalrirelWebFlowActivity::class.simpleName, "navigationLimit.exceeded")
                RalrirelWebFlowActivity.finishWithError(activity, "WebFlowService.navigationLimit.exceeded")
                return true
            }
            // Recorded before the domain check, so a rejected URL still appears in the history.
            activity.navigationHistory.add(RecordedNavigation(url = urlString))

            val uri: Uri = Uri.parse(urlString)
            if (!RalrirelWebFlowActivity.isDomainAllowed(activity, uri)) {
                Log.i(RalrirelWebFlowActivity::class.simpleName, "WebFlowService.url.not.allowed: ${urlString}")
                RalrirelWebFlowActivity.finishWithError(activity, "WebFlowService.url.not.allowed: ${urlString}")
                return true
            }
            val stopPattern = activity.flowInput?.stopPattern
            // A plain substring match on the full URL; the history goes out newest first, and
            // returning true keeps the matching page from loading.
            if (activity.flowInput != null && stopPattern != null) {
                if (urlString.contains(stopPattern)) {
                    RalrirelWebFlowActivity.finishWithSuccess(activity, WebFlowOutput(activity.navigationHistory.reversed().toMutableList()))
                    return true
                }
            }
        }
        return false
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        // Only main-frame failures end the flow; subresource errors get default handling.
        if (request?.isForMainFrame == true) {
            RalrirelWebFlowActivity.finishWithError(activity, "WebFlowService.url.loading.error")
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        if (request?.isForMainFrame == true) {
            RalrirelWebFlowActivity.finishWithError(activity, "WebFlowService.url.loading.error")
        }
        super.onReceivedError(view, request, error)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Returning true tells WebView the crash is handled, so the app process survives and only
        // the activity ends.
        RalrirelWebFlowActivity.finishWithError(activity, "WebFlowService.internal.error")
        return true
    }

    fun attachWebView(view: WebView?) {
        // The spinner's animation callbacks are cleared and its drawable dropped before the bar is
        // hidden.
        activity.progressBar?.apply {
            (indeterminateDrawable as? AnimatedVectorDrawableCompat)?.clearAnimationCallbacks()
            indeterminateDrawable = null
            visibility = View.GONE
        }
        // Once the view has a parent, later finished pages leave the layout unchanged.
        if (view != null && view.parent == null) {
            activity.webView = view
            activity.rootLayout?.addView(
                view,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
        }
    }

}
