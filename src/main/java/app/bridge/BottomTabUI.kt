/*
 * Builds a horizontal bottom tab bar with one equal-width text label per title. The selected label
 * is white and bold, and the others are grey. A tap reports its index to the delegate set by
 * receiveDelegate and then restyles the labels, while changeCurrentTab restyles them without
 * reporting. The gradient-and-grid background is painted into a bitmap in a task posted once the
 * bar exists, and changeVisibility slides the bar off or back on screen. onCreateView must run
 * before any other method, because they all use bottomBar.
 */
package app.bridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.support.ThemeUtils

import kotlin.math.roundToInt

import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomAbstractTabUI
import tech.pritafen.ralrirel.android.customNavigation.RalrirelTabViewDelegate
import tech.pritafen.ralrirel.android.models.ChangeCurrentTabOptions
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel

class BottomTabUI(private val tabTitles: ArrayList<String>) : RalrirelCustomAbstractTabUI() {
    /**
     * Assigned only in onCreateView, so selectTab, changeVisibility and the background painting
     * throw an uninitialized-property error if they run before the view is created.
     */
    lateinit var bottomBar: LinearLayout
    /**
     * Stays null until receiveDelegate is called, so taps before then only restyle the labels and
     * report nothing.
     */
    var delegate: RalrirelTabViewDelegate? = null

    private val unselectedColor: Int = ThemeUtils.parseColor("#B2B2B2")
    private val selectedColor: Int = ThemeUtils.parseColor("#ffffff")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        // Converts 60 dp to pixels; at density 2.75 the bar is 165 px tall.
        val heightPx = (60 * requireContext().resources.displayMetrics.density).roundToInt()

        bottomBar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
            )
            setBackgroundColor(Color.WHITE)
        }
        
        // Posted so the painting reads the bar's real width and height after it is laid out, since
        // both are still 0 while onCreateView runs.
        bottomBar.post {
            setGradientBackground(context)
        }
       
        // Each click listener captures its index i, which matches the child position because the
        // labels are the only children added to the bar.
        tabTitles.forEachIndexed { i, title ->
            val tabItem = TextView(requireContext()).apply {
                text = title
                gravity = Gravity.CENTER
                // These padding values are raw pixels, not dp.
                setPadding(32, 16, 32, 16)
                // Width 0 with weight 1 splits the bar evenly, so with four titles each label gets
                // a quarter of the width.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
                setTextColor(unselectedColor)
                setOnClickListener {
                    // The delegate is told about the tap before the labels are restyled.
                    this@BottomTabUI.delegate?.reportSelectedItem(i)
                    selectTab(i)
                }
            }
            bottomBar.addView(tabItem)
        }

        bottomBar.viewTreeObserver.addOnGlobalLayoutListener(TabBarLayoutListener(this))

        // Highlights the first tab at creation without notifying the delegate.
        selectTab(0)

        return bottomBar
    }

    override fun receiveDelegate(delegate: RalrirelTabViewDelegate) {
        this@BottomTabUI.delegate = delegate
    }

    override fun scrollDirectionChanged(directionChangeInfos: ScrollDirectionChangedModel) {
        Log.d("CustomBottomTabUI", "Scroll direction changed: ${directionChangeInfos.direction}")
    }

    override fun changeVisibility(isOpen: Boolean) {
        if (isOpen) {
            // Visibility is restored when the animation starts so the slide-in can be seen, while
            // hiding sets GONE only after the slide-out ends.
            bottomBar.animate()
                .translationY(0f)
                .setDuration(200)
                .withStartAction { bottomBar.visibility = View.VISIBLE }
                .start()
        } else {
            // The bar slides down by its height plus 20 dp, so a 165 px bar at density 2.75 moves
            // 165 + 55 = 220 px.
            val marginBottomPx = 20 * resources.displayMetrics.density

            bottomBar.animate()
                .translationY(bottomBar.height + marginBottomPx)
                .setDuration(200)
                .withEndAction { bottomBar.visibility = View.GONE }
                .start()
        }
    }

    override fun changeCurrentTab(changeCurrentTabOptions: ChangeCurrentTabOptions) {
        selectTab(changeCurrentTabOptions.index)
    }

    /**
     * Every label is reset on each call, so at most one is bold at a time, and a null or
     * out-of-range index leaves all of them unselected.
     */
    private fun selectTab(selectedIndex: Int?) {
        for (i in 0 until bottomBar.childCount) {
            val view = bottomBar.getChildAt(i)
            if (view is TextView) {
                if (selectedIndex != null && i == selectedIndex) {
                    view.setTextColor(selectedColor)
                    // Keeps the label's current typeface family but makes it bold, while
                    // unselected labels fall back to the default typeface.
                    view.setTypeface(view.typeface, Typeface.BOLD)
                } else {
                    view.setTextColor(unselectedColor)
                    view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                }
            }
        }
    }

    private fun setGradientBackground(context: Context) {
        val width = bottomBar.width
        val height = bottomBar.height

        // The bitmap takes the bar's size at the moment the posted task runs and is painted only
        // this once.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val startColor = Color.parseColor("#1770E3")
        val endColor = Color.parseColor("#202087")

        val backgroundPaint = Paint().apply {
            // The gradient runs vertically from top to bottom, with x held at the centre.
            shader = LinearGradient(
                width / 2f, 0f,
                width / 2f, height.toFloat(),
                startColor, endColor, Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)

        val gridSize  = 60f
        val gridColor = Color.argb(127, 127, 170, 229)

        val gridPaint = Paint().apply {
            color       = gridColor
            strokeWidth = 1f
            style       = Paint.Style.STROKE
            isAntiAlias = true
        }

        // Lines are drawn every 60 px, including the far edge when it falls on a multiple, so a
        // width of 1080 gives 19 vertical lines at 0, 60, and so on up to 1080.
        var x = 0f
        while (x <= width) {
            canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
            x += gridSize
        }
        var y = 0f
        while (y <= height) {
            canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
            y += gridSize
        }

        // Passing the resources lets the drawable use the display density.
        val drawable = BitmapDrawable(context.resources, bitmap)
        bottomBar.setBackground(drawable)
    }
}
