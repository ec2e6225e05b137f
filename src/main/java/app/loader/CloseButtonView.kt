/*
 * Builds a round, clickable close button for the web flow activity; one oval drawable serves as
 * background, outline clip and ripple mask, a CrossView is drawn inside, and a click runs the
 * abort action.
 */
package app.loader

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity
import kotlin.math.roundToInt

class CloseButtonView(
    activity: RalrirelWebFlowActivity,
    val onCloseClick: AbortFlowAction
) : FrameLayout(activity) {
    init {
        // Sizes are in dp scaled by display density: at density 2 the button is 80 px and the
        // stroke 1.8 × 2 = 3.6, rounded to 4 px.
        val scaleFactor = activity.resources.displayMetrics.density
        val border = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#bb333333"))
            setStroke((1.8f * scaleFactor).roundToInt(), Color.WHITE)
        }

        val cross = CrossView(activity)
        val buttonSize = (40 * scaleFactor).roundToInt()
        layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
        background = border
        addView(cross)

        elevation = (4 * scaleFactor).roundToInt().toFloat()
        // Clipping to the background outline keeps the square view and its ripple inside the oval.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
        isClickable = true
        isFocusable = true
        foreground = RippleDrawable(ColorStateList.valueOf(Color.parseColor("#33FFFFFF")), null, border)

        setOnClickListener {
            onCloseClick()
        }
    }
}
