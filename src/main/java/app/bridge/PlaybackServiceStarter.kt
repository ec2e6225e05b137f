/*
 * Starts the playback service in a way that fits the Android version. Before sending the START
 * intent, it checks whether the app's manifest requests the foreground-service permissions. A
 * failed check is only logged, and the START intent is sent either way, so the check reports
 * problems but never blocks the start.
 */
package app.bridge

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import tech.pritafen.ralrirel.android.service.MediaPlaybackService

object PlaybackServiceStarter {
    fun startServiceCompat(activity: Activity, intent: Intent) {
        // On Android O and later, a service started this way must call startForeground soon.
        // MediaSessionCallback does this through startForegroundCompat on play and pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }
    }

    fun startMediaService(
        context: Activity,
        ralrirelMachineInstanceId: String,
        track: String,
        artist: String
    ) {
        // 1️⃣ probar permiso
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The SecurityExceptions thrown below are caught by this same try, logged, and then
            // execution moves on to the start.
            try {
                val info = context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                // This reads the permissions the package requests in its manifest, not the ones
                // the user has granted. If the list comes back null, the exception from contains
                // is caught and logged in the same way.
                val packagePermissions = info.requestedPermissions
                if (!packagePermissions.contains("android.permission.FOREGROUND_SERVICE")) {
                    throw SecurityException(
                        "MediaSessionService.testForPermissions: Missing FOREGROUND_SERVICE permission"
                    )
                }
                // From UPSIDE_DOWN_CAKE on, where the media playback permission is first needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    !packagePermissions.contains("android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")
                ) {
                    throw SecurityException(
                        "MediaSessionService.testForPermissions: Missing FOREGROUND_SERVICE_MEDIA_PLAYBACK permission"
                    )
                }
            } catch (e: Exception) {
                Log.e("MediaPlaybackService", "MediaSessionService.testForPermissions.error", e)
            }
        }
        // 2️⃣ START normal
        val intent = Intent(context, MediaPlaybackService::class.java).apply {
            action = "tech.pritafen.ralrirel.android.action.START"
            putExtra("extra_track", track)
            putExtra("extra_artist", artist)
            putExtra("extra_machine_instance_id", ralrirelMachineInstanceId)
        }
        startServiceCompat(context, intent)
    }
}
