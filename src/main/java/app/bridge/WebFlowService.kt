/*
 * Starts an in-app web flow activity and suspends the caller on a continuation that is handed to
 * the player activity before launch. Before launching, the start URL's host must be in the allowed
 * domains, or the list must contain "*". Two companion flags are shared by all instances: starting
 * any web flow clears persistenceAllowed. After that, disableDataPersistence throws unless
 * persistence is already off. injectJs reaches the running web flow activity through its static
 * reference.
 */
package app.bridge

import android.content.Intent
import android.net.Uri
import android.util.Log
import app.ralrirel.SuperAppInstance
import app.loader.BasePlayerActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.ralrirel.android.service.model.WebFlowActivityExtraModel
import tech.pritafen.ralrirel.android.service.model.WebFlowInjectJsInput
import tech.pritafen.ralrirel.android.service.model.WebFlowInput
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

class WebFlowService(private val superApp: SuperAppInstance) {

    companion object {
        private var persistenceEnabled = true
        private var persistenceAllowed = true

        @JvmStatic
        fun disableDataPersistence() {
            // Calling this again after a successful disable returns quietly, since
            // persistenceEnabled is already false.
            if (!persistenceEnabled) return

            if (persistenceAllowed) {
                persistenceAllowed = false
                persistenceEnabled = false
            } else {
                Log.i("WebFlowActivity", "disableDataPersistence.error")
                throw Exception("WebFlowService.webflow.disableDataPersistence.not.available")
            }
        }

        @JvmStatic
        fun injectJs(input: WebFlowInjectJsInput) {
            val activity = RalrirelWebFlowActivity.activityRef.get()
            if (activity != null) {
                activity.injectJavaScript(input.code)
            } else {
                throw Exception("WebFlowService.webFlow.not.running")
            }
        }
    }

    suspend fun startWebFlow(input: WebFlowInput): Any? {
        val uri = Uri.parse(input.startUrl) ?: throw Exception("WebFlowService.invalid.url")

        val domain = uri.host
        if (!input.allowedDomains.contains(domain) && !input.allowedDomains.contains("*")) {
            throw Exception("WebFlowService.url.not.allowed: ${input.startUrl}")
        }

        // From here on, persistence can no longer be switched off, because nothing shown sets this
        // flag back to true.
        persistenceAllowed = false

        return suspendCancellableCoroutine { continuation ->
            val activity = superApp.runtimeHolder.getAndroidUIContext() as BasePlayerActivity
            activity.setWebFlowContinuation(continuation)

            // The persistence flag is read at launch time, so only a disable made before the first
            // flow changes the storage mode.
            val webFlowData = WebFlowActivityExtraModel(
                webFlowInput = input,
                persistentStorage = persistenceEnabled
            )

            val intent = Intent(activity, RalrirelWebFlowActivity::class.java).apply {
                putExtra(
                    "EXTRA_WEB_FLOW_INPUT",
                    JsonUtils.getBaseGson().toJson(webFlowData)
                )
            }
            activity.startActivityForResult(intent, 2026)
        }
    }
}
