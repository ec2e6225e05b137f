/*
 * One-shot listener that unregisters itself after the bar's first layout and reports its pixel
 * height.
 */
package app.bridge

import android.view.ViewTreeObserver

class TabBarLayoutListener(private val tabUI: BottomTabUI) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        tabUI.bottomBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
        tabUI.delegate?.reportSafeArea(tabUI.bottomBar.height)
    }
}
