/*
 * Tests the web-flow calls a running mini-app makes. webFlowStart makes the player start
 * RalrirelWebFlowActivity for a result. The test builds that activity from the started intent and
 * drives navigations through its WebViewClient. It then passes the activity's result back to the
 * player and reads the script that settles the start promise. Flow keeps the player, promise id,
 * request intent and flow activity together so each test can end a flow by a stop pattern, a
 * disallowed host, the navigation limit or the close button. Disabling data persistence is checked
 * before and after a flow has run.
 */
package tech.pritafen.ralrirel.android

import android.content.Intent
import android.webkit.WebSettings
import app.loader.CloseButtonView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.awaitScript
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.idle
import tech.pritafen.ralrirel.android.MiniAppHost.post
import tech.pritafen.ralrirel.android.MiniAppHost.request
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

/** Job 27: webFlowStart, webFlowInjectJs, webFlowDisableDataPersistence from a running mini-app. */
@RunWith(RobolectricTestRunner::class)
class WebFlowTest {

    /**
     * The request intent is kept because the result is handed back with it, and the promise id is
     * kept to find the script that answers the start.
     */
    private class Flow(val player: MiniAppHost.Player, val promiseId: String, val request: Intent, val activity: RalrirelWebFlowActivity) {
        /** The page in the flow navigates (main frame); true when the flow stopped it. */
        fun navigate(url: String): Boolean = activity.webView!!.webViewClient.shouldOverrideUrlLoading(activity.webView, request(url, true))

        /** Hands the flow screen's result back to the player and returns the answer of webFlowStart. */
        fun answer(): String {
            // The flow screen must already have finished itself. receiveResult finds the pending
            // request by its intent and delivers the result code and data to the player.
            assertTrue(activity.isFinishing)
            val result = shadowOf(activity)
            shadowOf(player.activity).receiveResult(request, result.resultCode, result.resultIntent)
            return awaitScript(player.webView, "\"$promiseId\"")
        }
    }

    private fun start(player: MiniAppHost.Player, args: String): Flow {
        // post returns the id of the promise webFlowStart will settle, and idle() lets the player
        // start the flow screen.
        val promiseId = post(player.webView, "webFlowStart", args)
        idle()
        val started = shadowOf(player.activity).nextStartedActivityForResult
        // Request code 2026 marks the flow screen's launch; the refused-start check searches for
        // it.
        assertEquals(2026, started.requestCode)
        // Built from the started intent so the activity receives the arguments passed to
        // webFlowStart.
        val activity = Robolectric.buildActivity(RalrirelWebFlowActivity::class.java, started.intent).setup().get()
        return Flow(player, promiseId, started.intent, activity)
    }

    @Test
    fun stopPatternEndsTheFlowWithTheRecordedNavigationNewestFirst() {
        val player = run(configured(), slug = "savings")
        val flow = start(player, """{"startUrl": "https://bank.localhost/login", "stopPattern": "/done",
            "allowedDomains": ["bank.localhost"]}""")
        assertEquals("https://bank.localhost/login", shadowOf(flow.activity.webView).lastLoadedUrl)

        // webFlowInjectJs resolves at once, and after idle() the code is the last JavaScript run
        // in the flow's WebView.
        assertTrue(player.call("webFlowInjectJs", """{"code": "document.forms[0].submit()"}""").contains("resolvePromise"))
        idle()
        assertTrue(shadowOf(flow.activity.webView).lastEvaluatedJavascript.contains("document.forms[0].submit()"))

        // "/consent" does not contain the stop pattern "/done", so the flow goes on. "/done/7"
        // does, so the flow stops.
        assertFalse(flow.navigate("https://bank.localhost/consent"))
        assertTrue(flow.navigate("https://bank.localhost/done/7"))
        val answer = flow.answer()
        assertTrue(answer, answer.contains("resolvePromise"))
        // The recorded navigation lists the newest URL first and ends with the start URL: done/7,
        // then consent, then login.
        assertTrue(answer, answer.contains("""{"recordedNavigation":[{"url":"https://bank.localhost/done/7"},""" +
            """{"url":"https://bank.localhost/consent"},{"url":"https://bank.localhost/login"}]}"""))
    }

    @Test
    fun disallowedHostsNavigationLimitAndCloseButtonEndTheFlowWithTheirErrors() {
        val player = run(configured(), slug = "savings")
        // With no flow running, an injection is answered with "not.running".
        assertTrue(player.call("webFlowInjectJs", """{"code": "1"}""").contains("WebFlowService.webFlow.not.running"))

        val refused = player.call("webFlowStart", """{"startUrl": "https://evil.localhost/", "stopPattern": "/done",
            "allowedDomains": ["bank.localhost"]}""")
        assertTrue(refused, refused.contains("rejectPromise") && refused.contains("WebFlowService.url.not.allowed: https://evil.localhost/"))
        // generateSequence pops every started-for-result activity until none is left. Finding none
        // with code 2026 shows that the refused URL never opened a flow screen.
        assertFalse(generateSequence { shadowOf(player.activity).nextStartedActivityForResult }.any { it.requestCode == 2026 })

        // With maxNavigationLimit 1, the loaded start URL is not counted. The first navigation
        // passes and the second ends the flow.
        val args = """{"startUrl": "https://bank.localhost/login", "stopPattern": "/done", "allowedDomains": ["bank.localhost"], "maxNavigationLimit": 1}"""
        val offHost = start(player, args)
        // A main-frame navigation outside allowedDomains stops the flow, and the rejection names
        // that URL.
        assertTrue(offHost.navigate("https://evil.localhost/phish"))
        assertTrue(offHost.answer().contains("WebFlowService.url.not.allowed: https://evil.localhost/phish"))

        val limited = start(player, args)
        assertFalse(limited.navigate("https://bank.localhost/consent"))
        // This is the second navigation, one over the limit of 1, so it is stopped and answered
        // with navigationLimit.exceeded.
        assertTrue(limited.navigate("https://bank.localhost/more"))
        assertTrue(limited.answer().contains("WebFlowService.navigationLimit.exceeded"))

        val closed = start(player, args)
        // Depth-first search of the view tree for the first CloseButtonView, because the button
        // has no id to look it up by.
        fun find(v: android.view.View): CloseButtonView? = v as? CloseButtonView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(closed.activity.window.decorView)!!.performClick()
        val aborted = closed.answer()
        assertTrue(aborted, aborted.contains("rejectPromise") && aborted.contains("WebFlowService.user.aborted"))
    }

    /** The WebView data folder's suffix the flow screen chose for this process. */
    private fun dataDirectorySuffix() =
        Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getDataDirectorySuffix").apply { isAccessible = true }.invoke(null) as String

    @Test
    fun keepLoadingScreenUntilDomainChangeShowsThePageOnlyOnAnotherHost() {
        val flow = start(run(configured(), slug = "savings"), """{"startUrl": "https://bank.localhost/login", "stopPattern": "/done",
            "allowedDomains": ["*"], "keepLoadingScreenUntilDomainChange": true}""")
        val webView = flow.activity.webView!!
        // Pages finishing on blank or on the start URL's host keep the WebView detached (no
        // parent), so the loading screen stays.
        for (url in listOf("about:blank", "https://bank.localhost/login")) {
            webView.webViewClient.onPageFinished(webView, url)
            assertNull(url, webView.parent)
        }
        // The first page to finish on another host attaches the WebView to the screen's root
        // layout.
        webView.webViewClient.onPageFinished(webView, "https://id.localhost/")
        assertSame(flow.activity.rootLayout, webView.parent)
    }

    @Test
    fun dataPersistenceCanBeDisabledOnlyBeforeAFlow() {
        val player = run(configured(), slug = "savings")
        // Disabling succeeds while no flow has run yet.
        assertTrue(player.call("webFlowDisableDataPersistence").contains("resolvePromise"))
        val flow = start(player, """{"startUrl": "https://bank.localhost/login", "stopPattern": "/done", "allowedDomains": ["*"]}""")
        // The flow then loads without cache and uses its own data folder suffix.
        assertEquals(WebSettings.LOAD_NO_CACHE, flow.activity.webView!!.settings.cacheMode)
        assertTrue(dataDirectorySuffix(), dataDirectorySuffix().startsWith("disableDataPersistence_"))
        assertTrue(flow.navigate("https://other.localhost/done"))
        assertTrue(flow.answer().contains("resolvePromise"))

        FreshProcess.freshWebFlow()
        val persisted = start(player, """{"startUrl": "https://bank.localhost/login", "stopPattern": "/done", "allowedDomains": ["*"]}""")
        assertEquals(WebSettings.LOAD_DEFAULT, persisted.activity.webView!!.settings.cacheMode)
        // A flow with persistence uses this fixed suffix instead of a prefixed one.
        assertEquals("ralrirel_webflow_0C2B4209-1953-4206-A8D2-7B182CD4890F", dataDirectorySuffix())
        // Once a flow has run, disabling persistence is rejected as not available.
        val late = player.call("webFlowDisableDataPersistence")
        assertTrue(late, late.contains("rejectPromise") && late.contains("WebFlowService.webflow.disableDataPersistence.not.available"))
    }
}
