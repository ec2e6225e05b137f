/*
 * Draws a white X from corner to corner of a view that fills its FrameLayout parent, minus a
 * density-scaled margin; CloseButtonView uses it as its glyph.
 */
package app.loader

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity
import kotlin.math.roundToInt

class CrossView(
    activity: RalrirelWebFlowActivity
) : View(activity) {
    val paint: Paint

    init {
        val density = activity.resources.displayMetrics.density
        paint = Paint().apply {
            color = Color.WHITE
            strokeWidth = (1.5f * density).roundToInt().toFloat()
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            // 10 dp on every side, so inside the 40 dp close button the cross spans 20 dp.
            val margin = (10 * density).roundToInt()
            setMargins(margin, margin, margin, margin)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The lines join opposite corners of the view's own bounds, so the cross follows its
        // laid-out size.
        canvas.drawLine(0f, 0f, width.toFloat(), height.toFloat(), paint)
        canvas.drawLine(width.toFloat(), 0f, 0f, height.toFloat(), paint)
    }
}
