/*
 * Publishes the media session's playback state to the service when the session reports play or
 * pause, keeps the service in the foreground, and then passes the event on to the app's bridge
 * listeners. The service's skipEvent flag works once: a play or pause that finds it set clears it
 * and skips the listener call, so only that one event is held back. Command and media-button
 * callbacks only log and leave handling to the base class.
 */
package app.bridge

import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import app.ralrirel.StateRecovery
import tech.pritafen.ralrirel.android.service.MediaPlaybackService
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys

class MediaSessionCallback(private val service: MediaPlaybackService): MediaSessionCompat.Callback() {
    
    
    override fun onPlay() {
        super.onPlay()
        Log.d("MediaPlaybackService", "createMediaSessionCallback.onPlay")
        // The new state allows play, pause and stop, with the position unknown and speed 1. If the
        // service has no mediaSession, nothing is published, but the foreground call and listener
        // dispatch still run.
        service.mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    (PlaybackStateCompat.ACTION_PLAY
                            or PlaybackStateCompat.ACTION_PAUSE
                            or PlaybackStateCompat.ACTION_STOP)
                )
                .setState(
                    PlaybackStateCompat.STATE_PLAYING,
                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                    1f
                )
                .build()
        )
        MediaPlaybackService.startForegroundCompat(service)
        // The flag is checked only after the state is published and the service is back in the
        // foreground, so a skipped event still updates the session. Clearing it here means the
        // next event is not skipped.
        if (service.skipEvent){
            service.skipEvent = false
            return
        }
        // Listeners are found through StateRecovery using the service's machineInstanceId. If that
        // context has no superApp or bridge, the event is dropped without any error.
        StateRecovery.getOrCreateContext(service.machineInstanceId).superApp?.ralrirelBridge?.run {
            notifyListenerKey(AppListenerCommonKeys.onMediaSessionPlay)
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("MediaPlaybackService", "createMediaSessionCallback.onPause")
        // This mirrors onPlay but with STATE_PAUSED. The service is still kept in the foreground
        // while it is paused.
        service.mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    (PlaybackStateCompat.ACTION_PLAY
                            or PlaybackStateCompat.ACTION_PAUSE
                            or PlaybackStateCompat.ACTION_STOP)
                )
                .setState(
                    PlaybackStateCompat.STATE_PAUSED,
                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                    1f
                )
                .build()
        )
        MediaPlaybackService.startForegroundCompat(service)
        if (service.skipEvent){
            service.skipEvent = false
            return
        }
        StateRecovery.getOrCreateContext(service.machineInstanceId).superApp?.ralrirelBridge?.run {
            notifyListenerKey(AppListenerCommonKeys.onMediaSessionPause)
        }
    }

    override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
        super.onCommand(command, extras, cb)
        Log.d("MediaPlaybackService", "callback.onCommand")
    }

    // media button attempt
    override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
        Log.d("MediaPlaybackService", "callback.onMediaButtonEvent")
        // The base class decides how the button intent is handled and whether it counts as
        // handled.
        return super.onMediaButtonEvent(mediaButtonEvent)
    }
}
