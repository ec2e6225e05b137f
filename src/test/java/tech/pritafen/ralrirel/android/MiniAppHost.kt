package tech.pritafen.ralrirel.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.JsBridge
import backend.StubBackend
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

    /**
     * Each call starts the stub backend and configures a fresh machine with app version 1.0.0.
     */
    fun configured(environmentKey: String = "env-demo"): RalrirelMachine {
        StubBackend.start()
        val machine = RalrirelMachine()
        runBlocking { machine.configure(ConfigureInput(app, "1.0.0", environmentKey)) }
        return machine
    }

    /** Runs slug (or workspace) and opens the loader screen the library asked for. */
    fun run(machine: RalrirelMachine, slug: String? = null, workspaceId: String? = null, initParams: JSONObject? = null): Player {
        val host = hostActivity()
        runBlocking { machine.run(RunInput(host, workspaceId = workspaceId, slug = slug, initParams = initParams)) }
        // Robolectric only records the started activity, so the test builds the loader screen from
        // that intent itself.
        return open(shadowOf(host).nextStartedActivity)
    }

    /** Opens the loader screen [intent] names, as the system does (with [saved] state when it recreates one). */
    fun open(intent: Intent, saved: Bundle? = null): Player {
        val builder = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, intent)
        // setup(saved) hands the bundle to the activity's creation and restore steps, as in a
        // recreation.
        val controller = if (saved == null) builder.setup() else builder.setup(saved)
        // Runs work posted during creation before the WebView is read.
        idle()
        return Player(controller, controller.get().findViewById(R.id.wv_ralrirel))
    }

    /** The instance ids [machine]'s stop listener is called with. */
    fun stops(machine: RalrirelMachine) = mutableListOf<String>().also { ids -> machine.addOnStopListener { ids.add(it) } }

    /** The message of what [block] threw, null when it returned. */
    fun failure(block: suspend () -> Unit): String? =
        try { runBlocking { block() }; null } catch (e: Exception) { e.message }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run until [done] (work on Dispatchers.IO may still be on its way); false on timeout. */
    fun await(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    fun lastScript(webView: WebView): String = shadowOf(webView).lastEvaluatedJavascript ?: ""

    /** Lets the main looper run until the library evaluated a script that contains [marker]. */
    fun awaitScript(webView: WebView, marker: String): String {
        // The failure message includes the last script, so a failing test shows what the page got.
        if (!await { lastScript(webView).contains(marker) }) throw AssertionError("no script with $marker; last: ${lastScript(webView)}")
        return lastScript(webView)
    }

    fun bridge(webView: WebView) = shadowOf(webView).getJavascriptInterface("RalrirelAndroidBridge") as JsBridge

    /**
     * The object is shared across tests, so the counter keeps promise ids unique, as in
     * "p3-httpGet".
     */
    private var promises = 0

    /** Posts a bridge message as the page does; gives its promise id. */
    fun post(webView: WebView, methodName: String, args: String = "{}"): String {
        val promiseId = "p${++promises}-$methodName"
        bridge(webView).postMessage("""{"methodName": "$methodName", "promiseId": "$promiseId", "args": $args}""")
        return promiseId
    }

    /** Posts a bridge message and gives the answer script for its promise; [during] plays the user's part before it. */
    fun call(webView: WebView, methodName: String, args: String = "{}", during: () -> Unit = {}): String {
        val promiseId = post(webView, methodName, args)
        // The message is handled before `during` plays the user's part.
        idle()
        during()
        return awaitScript(webView, "\"$promiseId\"")
    }

    /** How the answer script settles its promise: "resolve <res as JSON>" or "reject <res as JSON>". */
    fun settled(js: String): String {
        // The non-greedy match spans lines and stops at the first "});". res is re-serialised by
        // Gson, so spacing in the script doesn't affect comparisons.
        val m = Regex("""connector\.(resolve|reject)Promise\((\{.*?\})\);""", RegexOption.DOT_MATCHES_ALL).find(js)!!
        return "${m.groupValues[1]} ${JsonParser.parseString(m.groupValues[2]).asJsonObject.get("res")}"
    }

    fun answer(webView: WebView, methodName: String, args: String = "{}", during: () -> Unit = {}) =
        settled(call(webView, methodName, args, during))

    class Player(val controller: ActivityController<RalrirelAppLoaderActivity>, val webView: WebView) {
        val activity: RalrirelAppLoaderActivity get() = controller.get()

        fun call(methodName: String, args: String = "{}", during: () -> Unit = {}) = MiniAppHost.call(webView, methodName, args, during)

        fun answer(methodName: String, args: String = "{}", during: () -> Unit = {}) = MiniAppHost.answer(webView, methodName, args, during)
    }

    /** The WebView's own part (under Robolectric it loads nothing): page load events and requests. */
    fun pageLoaded(webView: WebView) {
        // Robolectric's WebView loads nothing, so page start and finish are fed to the library's
        // client by hand.
        val url = shadowOf(webView).lastLoadedUrl
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        idle()
    }

    fun loadFailed(webView: WebView, url: String, mainFrame: Boolean) {
        // Reports a host lookup failure for url, as when the app's host can't be resolved.
        shadowOf(webView).webViewClient.onReceivedError(webView, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        idle()
    }

    fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
