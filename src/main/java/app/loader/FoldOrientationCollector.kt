/*
 * Collects window layout updates and sets the player activity's orientation from the first folding
 * feature: landscape when it is vertical, portrait otherwise, including when there is no fold.
 */
package app.loader

import android.content.pm.ActivityInfo
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

class FoldOrientationCollector(
    private val activity: BasePlayerActivity
) : FlowCollector<WindowLayoutInfo> {
    override suspend fun emit(value: WindowLayoutInfo) {
        handleWindowLayout(value)
    }

    fun handleWindowLayout(windowLayoutInfo: WindowLayoutInfo) {
        val foldFeature = windowLayoutInfo.displayFeatures
            .filterIsInstance<FoldingFeature>()
            .firstOrNull()

        // Posting to the decor view applies the change from the view's message queue rather than
        // inside the collecting coroutine.
        activity.window.decorView.post {
            lockOrientationForFold(foldFeature, activity)
        }
    }

    companion object {
        fun lockOrientationForFold(feature: FoldingFeature?, activity: BasePlayerActivity) {
            when {
                feature?.orientation == FoldingFeature.Orientation.VERTICAL ->
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                else ->
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }
}
