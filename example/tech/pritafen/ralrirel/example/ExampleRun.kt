package tech.pritafen.ralrirel.example

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import backend.StubBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.ralrirel_android.R

/**
 * Runs the example host under Robolectric, with the stub backend standing in for the platform,
 * and prints what the host sees: configured, the screen that opened, the URL its WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun runExampleHost() {
        // The stub backend starts first, because setup() runs onCreate, whose coroutine configures
        // against the backend right away.
        StubBackend.start()
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // The host's coroutine runs on the main looper; the library fetches on IO meanwhile.
        var started = shadowOf(host).nextStartedActivity
        // Polls for up to 10 seconds. Each pass idles the main looper so the host's coroutine can
        // continue, then waits 10 ms; with no screen by then the check below fails.
        val end = System.currentTimeMillis() + 10_000
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            started = shadowOf(host).nextStartedActivity
        }
        checkNotNull(started) { "the library opened no screen" }
        println("screen opened: ${started.component?.className}")
        // Android would start it; under Robolectric the example starts the requested screen itself.
        val screenClass = Class.forName(started.component!!.className).asSubclass(Activity::class.java)
        // The started intent is handed over so the screen gets the extras the library put in it.
        val screen = Robolectric.buildActivity(screenClass, started).setup().get()
        // Idles again so work the screen posted, such as its WebView load, has run before the URL
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val webView = screen.findViewById<WebView>(R.id.wv_ralrirel)
        println("webview loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("bridge attached: RalrirelAndroidBridge = ${shadowOf(webView).getJavascriptInterface("RalrirelAndroidBridge")?.javaClass?.name}")
    }
}
