/*
 * Watches global layout changes of the activity's content view to infer whether the soft keyboard
 * is showing. Show and hide transitions are forwarded to the bridge as onKeyboardChange events.
 * The constructor attaches the listener immediately. removeListener detaches it and clears the
 * callback, after which no events are sent. The first layout pass only records the initial state,
 * and later passes notify only when that state flips.
 */
package app.support

import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.View
import app.loader.BasePlayerActivity
import app.loader.LoaderStateHolder
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.ralrirel.android.service.model.appListeners.KeyboardChangeEvent

class ListenerBinding(
    activity: BasePlayerActivity,
    private var callback: LoaderStateHolder?
) : ViewTreeObserver.OnGlobalLayoutListener {
    private var contentView: View? = null
    /**
     * Null until the first layout pass; afterwards it holds the last reported state, so repeated
     * layouts don't resend events.
     */
    private var keyboardShown: Boolean? = null
    /**
     * Converts the pixel height difference into dp for the threshold test.
     */
    private var density: Float = 0F
    private var initialized: Boolean = false

    companion object {
        val listeners: HashMap<*, *> = HashMap<Any?, Any>()
    }

    init {
        // The activity's content view must already be set, otherwise getChildAt returns null and
        // the !! below throws.
        contentView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        density = activity.resources.displayMetrics.density
        contentView!!.getViewTreeObserver().addOnGlobalLayoutListener(this)
    }
    fun removeListener() {
        callback = null
        contentView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        val r = Rect()
        contentView!!.getWindowVisibleDisplayFrame(r)
        // Height hidden below the visible frame. For example, a 2400 px root with a 1500 px frame
        // at density 3 gives 900 px, or 300 dp, which is above the 200 dp threshold, so the
        // keyboard counts as shown.
        val keypadHeight = contentView!!.rootView.height - (r.bottom - r.top)
        val keypadHeightDp = keypadHeight / density
        if (keypadHeightDp > 200) {
            if (!initialized) {
                initialized = true
                keyboardShown = true
                return
            }
            // Notifies only on a change from the last state and only while a callback is attached;
            // with no callback the stored state is not updated.
            if (callback != null && true != keyboardShown) {
                keyboardShown = true
                callback?.activity?.getMachineContext()?.superApp?.let { superApp ->
                    superApp.ralrirelBridge?.notifyAppListener(
                        AppListenerCommonKeys.onKeyboardChange.name,
                        KeyboardChangeEvent("keyboardDidShow")
                    )
                }
            }
        } else {
            if (!initialized) {
                initialized = true
                keyboardShown = false
                return
            }
            if (callback != null && false != keyboardShown) {
                keyboardShown = false
                callback?.activity?.getMachineContext()?.superApp?.let { superApp ->
                    superApp.ralrirelBridge?.notifyAppListener(
                        AppListenerCommonKeys.onKeyboardChange.name,
                        KeyboardChangeEvent("keyboardDidHide")
                    )
                }
            }
        }
    }
}
