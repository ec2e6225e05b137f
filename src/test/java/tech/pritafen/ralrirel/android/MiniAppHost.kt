package tech.pritafen.ralrirel.android

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.webkit.WebView
import app.bridge.JsBridge
import backend.StubBackend
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity
import tech.pritafen.ralrirel.ralrirel_android.R

/**
 * Test helper: does the host's part (configure, run) against the stub backend, and plays the
 * mini-app's part through the bridge the library put on its WebView.
 */
object MiniAppHost {

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The host app's own screen, from which it runs mini-apps. */
    fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    fun configured(environmentKey: String = "env-demo"): RalrirelMachine {
        StubBackend.start()
        val machine = RalrirelMachine()
        runBlocking { machine.configure(ConfigureInput(app, "1.0.0", environmentKey)) }
        return machine
    }

    /** Runs slug (or workspace) and opens the loader screen the library asked for. */
    fun run(machine: RalrirelMachine, slug: String? = null, workspaceId: String? = null): Player {
        val host = hostActivity()
        runBlocking { machine.run(RunInput(host, workspaceId = workspaceId, slug = slug)) }
        val intent = shadowOf(host).nextStartedActivity
        val controller = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, intent).setup()
        idle()
        return Player(controller, controller.get().findViewById(R.id.wv_ralrirel))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run until the library evaluated a script that contains [marker]. */
    fun awaitScript(webView: WebView, marker: String, timeoutMs: Long = 10_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js.contains(marker)) return js
            Thread.sleep(10)
        }
        throw AssertionError("no script with $marker; last: ${shadowOf(webView).lastEvaluatedJavascript}")
    }

    class Player(val controller: ActivityController<RalrirelAppLoaderActivity>, val webView: WebView) {
        val activity: RalrirelAppLoaderActivity get() = controller.get()
        private var promises = 0

        /** Posts a bridge message as the page does and returns the answer script for its promise. */
        fun call(methodName: String, args: String = "{}"): String {
            val promiseId = "p${++promises}-$methodName"
            val bridge = shadowOf(webView).getJavascriptInterface("RalrirelAndroidBridge") as JsBridge
            bridge.postMessage("""{"methodName": "$methodName", "promiseId": "$promiseId", "args": $args}""")
            return awaitScript(webView, "\"$promiseId\"")
        }
    }
}
