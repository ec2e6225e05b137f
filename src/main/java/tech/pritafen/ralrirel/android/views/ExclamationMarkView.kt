/*
 * Draws a filled circle with a centered exclamation mark whose text size is recomputed from the
 * view's width on every draw.
 */
package tech.pritafen.ralrirel.android.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class ExclamationMarkView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val backgroundColor: Int = Color.parseColor("#EDEDED")

    private val textPaint: Paint = Paint().apply {
        color = Color.parseColor("#535353")
        textSize = 0f
        textAlign = Paint.Align.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = width.toFloat()
        val height = height.toFloat()
        val centerX = width / 2
        val centerY = height / 2
        // The radius comes from the width alone, so the circle fits the view exactly only when the
        // view is square.
        val radius = width / 2


        val circlePaint = Paint().apply {
            color = backgroundColor
        }
        canvas.drawCircle(centerX, centerY, radius, circlePaint)


        textPaint.textSize = width * 0.8f

        val textBounds = Rect()
        textPaint.getTextBounds("!", 0, 1, textBounds)

        // The bounds' top is negative above the baseline, so a baseline of (height + glyph height)
        // / 2 centers the glyph: for height 100 and glyph height 60 the baseline is 80 and the
        // glyph spans 20 to 80.
        canvas.drawText(
            "!",
            centerX,
            (height + textBounds.height()) / 2f,
            textPaint
        )
    }
}
