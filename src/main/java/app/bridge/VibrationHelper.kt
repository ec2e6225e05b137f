/*
 * Vibrates the device once for one second at default amplitude, reaching the vibrator through the
 * SuperAppInstance's UI context. It picks the vibrator service and the vibrate overload by API
 * level, and tags the vibration as alarm usage wherever the platform accepts attributes.
 */
package app.bridge

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance

object VibrationHelper {

    fun vibrate(superApp: SuperAppInstance) {

        val androidUiContext =
            StateRecovery.getOrCreateContext(superApp.instanceId).getAndroidUIContext()
        val milliseconds = 1000L

        // Android S (API 31) moved vibrators behind VibratorManager; older versions get the
        // Vibrator service directly.
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    androidUiContext
                        .getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager

                vibratorManager.defaultVibrator

            } else {
                @Suppress("DEPRECATION")
                androidUiContext
                    .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

        when {
            // From Tiramisu (API 33) the attributes are VibrationAttributes, API 26 to 32 take
            // AudioAttributes, and below O only a plain duration is accepted.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {

                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        milliseconds,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    ),
                    VibrationAttributes.createForUsage(
                        VibrationAttributes.USAGE_ALARM
                    )
                )
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {

                @Suppress("DEPRECATION")
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        milliseconds,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    ),
                    AudioAttributes.Builder()
                        .setContentType(
                            AudioAttributes.CONTENT_TYPE_SONIFICATION
                        )
                        .setUsage(
                            AudioAttributes.USAGE_ALARM
                        )
                        .build()
                )
            }

            else -> {

                // Before Android O there is no VibrationEffect, so the duration alone sets the
                // length and the amplitude is the device default.
                @Suppress("DEPRECATION")
                vibrator.vibrate(milliseconds)
            }
        }
    }
}
