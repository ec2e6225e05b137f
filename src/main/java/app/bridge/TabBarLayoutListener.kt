package app.bridge

import android.view.ViewTreeObserver

class TabBarLayoutListener(private val outer: BottomTabUI) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removed first so that the safe area is reported only once, after the first layout pass.
        outer.bottomBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
        outer.delegate?.reportSafeArea(outer.bottomBar.height)
    }
}
