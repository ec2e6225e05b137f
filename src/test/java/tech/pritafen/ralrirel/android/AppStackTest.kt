/*
 * Tests the mini-app stack as a running mini-app drives it. Each test configures a machine and
 * runs "savings". It then calls bridge methods through MiniAppHost.Player.call and checks three
 * things: the answer script (resolvePromise or rejectPromise), the URL the WebView last loaded,
 * and whether the player screen is finishing. The stops list from stops(machine) records the
 * machine's instance id each time closing the screen calls the stop listeners.
 */
package tech.pritafen.ralrirel.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.idle
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.android.MiniAppHost.stops

/** Job 29: openRalrirelApp, close and reloadRalrirelApp from a running mini-app. */
@RunWith(RobolectricTestRunner::class)
class AppStackTest {

    private fun MiniAppHost.Player.url() = shadowOf(webView).lastLoadedUrl.substringBefore('?')

    @Test
    fun openPushesTheAppAndCloseReturnsToTheAppBelowWithItsRestorationContext() {
        val machine = configured()
        val stops = stops(machine)
        val player = run(machine, slug = "savings")

        // initParams go to the opened app, while restorationContext is kept for savings below it.
        // After close, savings' getInitializationInfos yields {"tab":"goals"}.
        val opened = player.call("openRalrirelApp", """{"slug": "wallet", "initParams": {"amount": 12},
            "restorationContext": {"tab": "goals"}}""")
        assertTrue(opened, opened.contains("resolvePromise"))
        assertTrue(player.url(), player.url().startsWith("https://wallet.localhost/"))
        assertTrue(player.call("getInitializationInfos").contains(""""res":{"amount":12}"""))

        assertTrue(player.call("close").contains("resolvePromise"))
        assertEquals("https://savings.localhost/index.html", player.url())
        assertTrue(player.call("getInitializationInfos").contains(""""res":{"tab":"goals"}"""))
        assertFalse(player.activity.isFinishing)

        // The last app on the stack closes the screen and calls the stop listeners.
        player.call("close")
        assertTrue(player.activity.isFinishing)
        assertEquals(listOf(machine.instanceId()), stops)
    }

    @Test
    fun replaceSwapsTheTopAppResetStackAndCloseStackEndTheScreen() {
        val machine = configured()
        val stops = stops(machine)
        val player = run(machine, slug = "savings")
        player.call("openRalrirelApp", """{"slug": "wallet"}""")
        // replace puts shop in wallet's place on top of savings, so a single close returns
        // straight to savings.
        player.call("openRalrirelApp", """{"slug": "shop", "replace": true}""")
        assertTrue(player.url(), player.url().startsWith("https://shop.localhost/"))
        player.call("close")
        assertEquals("https://savings.localhost/index.html", player.url())

        player.call("openRalrirelApp", """{"slug": "wallet"}""")
        // resetStack leaves shop as the only app, so one close finishes the screen and calls the
        // stop listeners.
        player.call("openRalrirelApp", """{"slug": "shop", "resetStack": true}""")
        player.call("close")
        assertTrue(player.activity.isFinishing)
        assertEquals(listOf(machine.instanceId()), stops)

        // The same machine opens a new screen. Here closeStack closes wallet and savings in one
        // call, which brings the stop count to two.
        val again = run(machine, slug = "savings")
        again.call("openRalrirelApp", """{"slug": "wallet"}""")
        again.call("close", """{"closeStack": true}""")
        assertTrue(again.activity.isFinishing)
        assertEquals(2, stops.size)
    }

    @Test
    fun reloadLoadsTheCurrentAppAgain() {
        val player = run(configured(), slug = "savings")
        val appUrl = shadowOf(player.webView).lastLoadedUrl
        // Moves the WebView off the app's page. The reload must load the first URL again, query
        // included, once the main looper has idled.
        player.webView.loadUrl("https://savings.localhost/elsewhere.html")
        assertTrue(player.call("reloadRalrirelApp").contains("resolvePromise"))
        idle()
        assertEquals(appUrl, shadowOf(player.webView).lastLoadedUrl)
    }

    @Test
    fun restorationContextWithResetStackOrReplaceAndUnknownAppsAreRefused() {
        val player = run(configured(), slug = "savings")
        // Each refused call leaves the stack as it was, so savings is still loaded and the screen
        // stays open.
        val reset = player.call("openRalrirelApp", """{"slug": "wallet", "resetStack": true, "restorationContext": {"a": 1}}""")
        assertTrue(reset, reset.contains("rejectPromise") && reset.contains("Ralrirel.RalrirelAppStackErrors.invalidConfigResetAndRestorationContext"))
        val replace = player.call("openRalrirelApp", """{"slug": "wallet", "replace": true, "restorationContext": {"a": 1}}""")
        assertTrue(replace, replace.contains("rejectPromise") && replace.contains("Ralrirel.RalrirelAppStackErrors.invalidConfigReplaceAndRestorationContext"))
        val unknown = player.call("openRalrirelApp", """{"slug": "no-such-app"}""")
        assertTrue(unknown, unknown.contains("rejectPromise") && unknown.contains("invalid.mini-app.url"))
        assertEquals("https://savings.localhost/index.html", player.url())
        assertFalse(player.activity.isFinishing)
    }
}
