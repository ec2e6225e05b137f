/*
 * Drives a running mini-app's player screen under Robolectric and checks what reaches the page and
 * the activity. Every test starts a configured machine and runs the "savings" app through the
 * MiniAppHost helpers, then acts on the player's activity, WebView or WebViewClient. Each check
 * reads state the player left behind: the requested orientation, the last script run in the
 * WebView, the views the error screen put in the layout, and the result of
 * shouldOverrideUrlLoading. The window-layout source is replaced before the app runs, so the fold
 * state can be changed while the screen is open.
 */
package tech.pritafen.ralrirel.android

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.webkit.WebView
import android.widget.Button
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.idle
import tech.pritafen.ralrirel.android.MiniAppHost.lastScript
import tech.pritafen.ralrirel.android.MiniAppHost.loadFailed
import tech.pritafen.ralrirel.android.MiniAppHost.pageLoaded
import tech.pritafen.ralrirel.android.MiniAppHost.request
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.ralrirel_android.R

/** The player screen around a running mini-app (JOBS.md 32). */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    @Test
    fun backPressResumeAndFoldReachTheApp() {
        // A half-opened vertical fold that separates the screen; its bounds are a zero-width line
        // at x=160. The test expects this fold to give landscape, and an empty layout to give
        // portrait.
        val fold = object : FoldingFeature {
            override val bounds = Rect(160, 0, 160, 470)
            override val isSeparating = true
            override val occlusionType = FoldingFeature.OcclusionType.NONE
            override val orientation = FoldingFeature.Orientation.VERTICAL
            override val state = FoldingFeature.State.HALF_OPENED
        }
        // A MutableStateFlow lets the test change the reported layout after the player has started
        // collecting it.
        val layout = MutableStateFlow(WindowLayoutInfo(listOf(fold)))
        // Installed before run, so the tracker the player obtains returns this flow for any
        // activity.
        WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
            override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
                override fun windowLayoutInfo(activity: Activity) = layout
            }
        })
        val player = run(configured(), slug = "savings")
        pageLoaded(player.webView)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.activity.requestedOrientation)
        // Removing the fold only takes effect after idle() lets the flow's new value be handled on
        // the main looper.
        layout.value = WindowLayoutInfo(emptyList())
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.activity.requestedOrientation)

        // A back press goes to the page's navigation as a script, and the activity must stay open.
        player.activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(lastScript(player.webView).contains("window.RALRIREL.navigation.back()"))
        assertFalse(player.activity.isFinishing)

        // A pause followed by a resume has to reach the page as an "onResume" notification through
        // the listener pool.
        player.controller.pause().resume()
        idle()
        assertTrue(lastScript(player.webView).contains("getListenerPool()?.notify(\"onResume\", null)"))
    }

    @Test
    fun mainFrameLoadErrorShowsTheErrorScreenWhoseButtonsRetryAndClose() {
        val machine = configured()
        var stopped: String? = null
        machine.addOnStopListener { stopped = it }
        val player = run(machine, slug = "savings")
        // The main-frame URL is kept so the retry and the second failure can be checked against
        // it.
        val url = shadowOf(player.webView).lastLoadedUrl
        pageLoaded(player.webView)

        // A failed subresource (mainFrame false) leaves the page in place, so no retry button
        // exists yet.
        loadFailed(player.webView, "https://savings.localhost/logo.png", mainFrame = false)
        assertNull(player.activity.findViewById(R.id.retry_button))
        loadFailed(player.webView, url, mainFrame = true)
        // The retry button appears only after a main-frame failure.
        player.activity.findViewById<Button>(R.id.retry_button).performClick()
        idle()
        // The WebView is looked up again by id rather than reusing player.webView. After the retry
        // it must load the same URL and still carry the JavaScript bridge.
        val reloaded = player.activity.findViewById<WebView>(R.id.wv_ralrirel)
        assertEquals(url, shadowOf(reloaded).lastLoadedUrl)
        assertTrue(shadowOf(reloaded).getJavascriptInterface("RalrirelAndroidBridge") != null)

        // A second main-frame failure brings the error screen back. Cancel must finish the
        // activity and hand the machine's instance id to the stop listener.
        loadFailed(reloaded, url, mainFrame = true)
        player.activity.findViewById<Button>(R.id.cancel_button).performClick()
        idle()
        assertTrue(player.activity.isFinishing)
        assertEquals(machine.instanceId(), stopped)
    }

    @Test
    fun theAppMayNotLeaveItsHost() {
        val player = run(configured(), slug = "savings")
        val client = shadowOf(player.webView).webViewClient
        // A true result means the navigation is blocked. A main-frame page on the app's own host
        // passes.
        assertFalse(client.shouldOverrideUrlLoading(player.webView, request("https://savings.localhost/other.html", true)))
        // A main-frame navigation to another host is blocked. So is one to a subdomain of the
        // app's host ("m.savings.localhost"), which shows that the host has to match exactly.
        assertTrue(client.shouldOverrideUrlLoading(player.webView, request("https://evil.localhost/", true)))
        assertTrue(client.shouldOverrideUrlLoading(player.webView, request("https://m.savings.localhost/", true)))
        // A request outside the main frame (false) is let through even on another host, for
        // example an embedded frame.
        assertFalse(client.shouldOverrideUrlLoading(player.webView, request("https://ads.localhost/frame.html", false)))
    }
}
