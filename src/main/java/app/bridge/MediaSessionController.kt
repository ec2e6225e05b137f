/*
 * Lets app code control the media playback service for one super-app instance. start hands track
 * and artist to PlaybackServiceStarter to send a START intent. play, pause and stop send action
 * intents only while MediaPlaybackService reports it is running, and each one carries the
 * skip-event extra set to true. The Activity used as context is fetched again from StateRecovery
 * on every call.
 */
package app.bridge

import android.app.Activity
import android.content.Intent
import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance
import tech.pritafen.ralrirel.android.service.MediaPlaybackService
import tech.pritafen.ralrirel.android.service.model.MediaSessionStartInput

class MediaSessionController(
    val superApp: SuperAppInstance
) {
    /**
     * The UI context is looked up by instanceId on each call rather than stored, so each command
     * uses whatever context StateRecovery holds at that moment.
     */
    private fun getActivity(): Activity {
        return StateRecovery.getOrCreateContext(superApp.instanceId).getAndroidUIContext()
    }

    fun start(input: MediaSessionStartInput) {
        PlaybackServiceStarter.startMediaService(
            getActivity(),
            superApp.instanceId,
            input.track,
            input.artist
        )
    }


    // region PlaybackService
    fun play() {
        val activity = getActivity()
        // When the service is not running, the call does nothing, so play, pause and stop never
        // start the service. Only start does that.
        if(MediaPlaybackService.running) {
            val intent = Intent(activity, MediaPlaybackService::class.java).apply {
                action = "tech.pritafen.ralrirel.android.action.PLAY"
                putExtra("extra_skip_event_for_ralrirel_apps", true)
            }
            // Going through startServiceCompat means that on Android O and later this is a
            // foreground-service start, even for pause and stop.
            PlaybackServiceStarter.startServiceCompat(activity, intent)
        }
    }

    fun pause() {
        val activity = getActivity()
        if(MediaPlaybackService.running) {
            val intent = Intent(activity, MediaPlaybackService::class.java).apply {
                action = "tech.pritafen.ralrirel.android.action.PAUSE"
                putExtra("extra_skip_event_for_ralrirel_apps", true)
            }
            PlaybackServiceStarter.startServiceCompat(activity, intent)
        }
    }

    fun stop() {
        val activity = getActivity()
        if(MediaPlaybackService.running) {
            val intent = Intent(activity, MediaPlaybackService::class.java).apply {
                action = "tech.pritafen.ralrirel.android.action.STOP"
                putExtra("extra_skip_event_for_ralrirel_apps", true)
            }
            PlaybackServiceStarter.startServiceCompat(activity, intent)
        }
    }
    // endregion
}
