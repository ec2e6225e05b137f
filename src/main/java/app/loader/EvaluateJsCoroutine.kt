/*
 * Runs a fixed script in the activity's web view, doing nothing without one.
 */
package app.loader

import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

class EvaluateJsCoroutine(
    private val activity: RalrirelWebFlowActivity,
    private val script: String
) {
    fun evaluate() {
        activity.webView?.evaluateJavascript(script, null)
    }
}
