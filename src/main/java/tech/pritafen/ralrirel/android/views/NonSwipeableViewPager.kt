package tech.pritafen.ralrirel.android.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * NonSwipeableViewPager
 *
 * A custom [ViewPager] implementation that disables swipe interaction gestures.
 *
 * This class overrides the touch event handling methods to prevent user interaction,
 * disabling swipe navigation between pages in the view pager.
 */
class NonSwipeableViewPager : ViewPager {
    /**
     * A null context fails at once with a NullPointerException.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    /**
     * Returning false here and in onTouchEvent stops swipes between pages; pages still change
     * through code, and child views still receive their touches.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false;
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false;
    }
}
