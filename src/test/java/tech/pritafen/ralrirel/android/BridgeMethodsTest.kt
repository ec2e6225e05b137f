/*
 * Runs a configured mini-app under Robolectric and drives the remaining bridge methods, checking
 * both the JSON reply of each call and the effect it leaves on the player activity, its WebView
 * and system services. Each test starts its own player and then issues calls in sequence. Later
 * assertions rely on state left by earlier steps, such as the soft keyboard being shown before
 * keyboardDismiss or the spinner being visible before notifyBifrostLoad. Keyboard events are
 * produced by resizing the decor view and dispatching a global layout, then waiting for the notify
 * script to reach the WebView.
 */
package tech.pritafen.ralrirel.android

import android.content.Context
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.core.view.WindowCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.awaitScript
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.ralrirel_android.R

/** Jobs 30 and 31: the remaining bridge methods, keyboard events, unknown and malformed messages. */
@RunWith(RobolectricTestRunner::class)
class BridgeMethodsTest {

    @Test
    fun configsInitializationInfosAndOnlineState() {
        // The initParams object passed here is what getInitializationInfos must return unchanged
        // as res, so {"cart": 42} comes back as {"cart":42}.
        val player = run(configured(), slug = "savings", initParams = JSONObject("""{"cart": 42}"""))

        val configs = player.call("getConfigs")
        assertTrue(configs, configs.contains(""""miniAppData":{"slug":"savings"}"""))
        assertTrue(configs, configs.contains(""""env":"demo""""))
        assertTrue(configs, configs.contains(""""platform":"android""""))
        assertTrue(player.call("getInitializationInfos").contains(""""res":{"cart":42}"""))
        assertTrue(player.call("isOnline").contains(""""res":true"""))
    }

    @Test
    fun deviceAndScreenMethodsActOnThePlayerScreen() {
        val player = run(configured(), slug = "savings")
        val activity = player.activity

        // The vibration is read back from the default vibrator of the activity's VibratorManager,
        // whose shadow records the duration as 1000 ms.
        assertTrue(player.call("hapticFeedbackVibration").contains("resolvePromise"))
        val vibrator: Vibrator = (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        assertEquals(1000L, shadowOf(vibrator).milliseconds)

        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Focusing the WebView and showing the soft input first gives keyboardDismiss a visible
        // keyboard to hide; without it the assertFalse after the call would pass trivially.
        player.webView.requestFocus()
        imm.showSoftInput(player.webView, 0)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        assertTrue(player.call("keyboardDismiss").contains("resolvePromise"))
        assertFalse(shadowOf(imm).isSoftInputVisible)

        val spinner = activity.findViewById<ProgressBar>(R.id.loading_spinner)
        // Before notifyBifrostLoad the spinner covers the page and the WebView is invisible; the
        // call swaps them, taking the spinner out of layout (GONE, not INVISIBLE).
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals(View.INVISIBLE, player.webView.visibility)
        assertTrue(player.call("notifyBifrostLoad").contains("resolvePromise"))
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(View.VISIBLE, player.webView.visibility)

        assertTrue(player.call("uiFocusElement", """{"querySelector": "#amount"}""").contains("resolvePromise"))
        // The selector is placed inside a document.querySelector(...)?.focus() script, so the
        // check looks for that exact text among the scripts the WebView evaluated.
        assertTrue((shadowOf(player.webView) as AttachedWebViewShadow).scripts.any { "document.querySelector(\"#amount\")?.focus()" in it })

        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        player.call("setStatusBarTextBlack")
        assertTrue(bars.isAppearanceLightStatusBars)
        player.call("setStatusBarTextWhite")
        assertFalse(bars.isAppearanceLightStatusBars)

        // No Play Store here: the call answers at once; showing the review sheet is Play's part.
        assertTrue(player.call("appStoreRequestReview").contains("resolvePromise"))
    }

    @Test
    fun keyboardShownAndHiddenReachTheAppAsOnKeyboardChange() {
        val player = run(configured(), slug = "savings")
        player.call("isOnline") // events go to the WebView that last called the bridge
        val root = player.activity.window.decorView
        val (w, h) = root.width to root.height
        // Growing the decor view's laid-out height by 1500 px and dispatching a global layout is
        // reported as keyboardDidShow; restoring the original size is reported as keyboardDidHide.
        root.layout(0, 0, w, h + 1500)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        val shown = awaitScript(player.webView, "onKeyboardChange")
        assertTrue(shown, shown.contains("""notify("onKeyboardChange", {"code":"keyboardDidShow"})"""))
        root.layout(0, 0, w, h)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        // The wait is keyed on keyboardDidHide, which the earlier shown notification doesn't
        // contain, so it can't be satisfied by that script.
        val hidden = awaitScript(player.webView, "keyboardDidHide")
        assertTrue(hidden, hidden.contains("""notify("onKeyboardChange", {"code":"keyboardDidHide"})"""))
    }

    @Test
    fun unknownMethodsAndMalformedArgumentsAreRejected() {
        val player = run(configured(), slug = "savings")
        val unknown = player.call("noSuchMethod")
        assertTrue(unknown, unknown.contains("rejectPromise") && unknown.contains(""""res":"method.not.found""""))
        // A nested object where querySelector expects a string fails parsing and is rejected with
        // the parse error instead of reaching the focus script.
        val malformed = player.call("uiFocusElement", """{"querySelector": {"nested": true}}""")
        assertTrue(malformed, malformed.contains("rejectPromise") && malformed.contains("Ralrirel.MessageProcessor.parse.error"))
    }
}

