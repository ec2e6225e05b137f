/*
 * Picks the light or dark theme matching the system night mode, and parses color strings including
 * three-digit shorthand.
 */
package app.support

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import tech.pritafen.ralrirel.android.publicModels.Theme
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig

object ThemeUtils {
    fun currentTheme(androidContext: Context, themeConfig: ThemeConfig): Theme? {
        // Masks uiMode to its night bits; any value other than UI_MODE_NIGHT_YES, including
        // undefined, selects light.
        val currentMode = androidContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (currentMode == Configuration.UI_MODE_NIGHT_YES) {
            themeConfig.dark
        } else {
            themeConfig.light
        }
    }
    fun parseColor(colorCandidate: String): Int {
        val trimmed = colorCandidate.trimStart('#')
        val isShorthand =
            trimmed.length == 3
        // Shorthand doubles each digit: "#f80" becomes ff, 88, 00, that is rgb(255, 136, 0). Any
        // other length goes to Color.parseColor with the original string, which expects the
        // leading # for hex forms.
        return if (isShorthand)
            Color.rgb(
                "${trimmed[0]}${trimmed[0]}".toInt(16),
                "${trimmed[1]}${trimmed[1]}".toInt(16),
                "${trimmed[2]}${trimmed[2]}".toInt(16)
            )
        else
            Color.parseColor(colorCandidate)
    }
}
