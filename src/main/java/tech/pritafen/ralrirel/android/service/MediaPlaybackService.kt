/*
 * Runs a foreground service that owns one MediaSessionCompat and shows a media-style notification
 * with a single play/pause button. Intents drive it: START checks track, artist and machine
 * instance id, tears down any previous session, builds a new paused session with metadata, then
 * posts the notification. PLAY and PAUSE forward to the session's transport controls, and STOP
 * releases the session and stops the service. buildNotification reads the live session state, so
 * it must run after the session exists for the icon and button to match. The companion's static
 * running flag mirrors whether a session is live.
 */
package tech.pritafen.ralrirel.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import app.bridge.MediaSessionCallback
import tech.pritafen.ralrirel.android.service.model.MediaSessionStartInput

class MediaPlaybackService : Service() {

    /**
     * Null until a START succeeds and set back to null by STOP, by a repeated START and by
     * onDestroy, so every use goes through safe calls.
     */
    @JvmField
    var mediaSession: MediaSessionCompat? = null
    /**
     * Copied from the intent's skip extra on each PLAY or PAUSE before the command is sent, and
     * otherwise keeps its last value.
     */
    @JvmField
    var skipEvent: Boolean = false
    /**
     * Track and artist from the last START, which feed both the session metadata and the
     * notification text.
     */
    @JvmField
    var startInput: MediaSessionStartInput? = null
    /**
     * Written only by START, which aborts without assigning it if the extra is missing.
     */
    @JvmField
    var machineInstanceId: String = ""

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "MediaPlaybackService.onCreate")
        // Notification channels exist only from API 26, and startForeground later posts on
        // CHANNEL_ID, so the channel is created here first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(
                CHANNEL_ID,
                "Media Playback",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Media playback controls"
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                chan
            )
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val mediaButtonReceiver = ComponentName(this, MediaButtonReceiver::class.java)
            mediaSession?.setMediaButtonReceiver(
                PendingIntent.getBroadcast(
                    this,
                    0,
                    Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }

    }

    /**
     * A null binder means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand action(${intent?.action})")
        // Read for every action but used only by PLAY and PAUSE, and a missing extra gives false.
        val skipEventForRalrirelApps =
            intent?.getBooleanExtra(EXTRA_SKIP_EVENT_FOR_RALRIREL_APPS, false) == true

        when (intent?.action) {
            ACTION_START -> {
                // Each missing START extra returns START_NOT_STICKY at once, skipping the trailing
                // running update and leaving any existing session untouched.
                val track = intent.getStringExtra(EXTRA_TRACK) ?: return START_NOT_STICKY
                val artist = intent.getStringExtra(EXTRA_ARTIST) ?: return START_NOT_STICKY
                machineInstanceId = intent.getStringExtra(EXTRA_MACHINE_INSTANCE_ID)
                    ?: return START_NOT_STICKY

                startInput = MediaSessionStartInput(track, artist)

                // A repeated START replaces the session: the old one is deactivated, released and
                // taken out of the foreground before the new one is built.
                mediaSession?.let {
                    it.isActive = false
                    it.release()
                    mediaSession = null
                    running = false
                    stopForeground(true)
                }

                // The new session starts paused at an unknown position with speed 1 and offers
                // only stop, pause and play, so the first notification shows the play button.
                mediaSession = MediaSessionCompat(this, "InternalMediaSession")
                    .apply {
                        setCallback(MediaSessionCallback(this@MediaPlaybackService))
                        setPlaybackState(
                            PlaybackStateCompat.Builder()
                                .setActions(
                                    PlaybackStateCompat.ACTION_STOP
                                            or PlaybackStateCompat.ACTION_PAUSE
                                            or PlaybackStateCompat.ACTION_PLAY
                                )
                                .setState(
                                    PlaybackStateCompat.STATE_PAUSED,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                    1f
                                )
                                .build()
                        )
                        setFlags(
                            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                        )
                        isActive = true
                        setMetadata(
                            MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, startInput?.track)
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, startInput?.artist)
                                .build()
                        )
                    }

                // Must come after the session is built, because buildNotification reads this
                // session's playback state and token.
                startForeground(
                    NOTIFICATION_ID,
                    buildNotification()
                )
            }

            // skipEvent is stored before the command is dispatched, so anything reading it while
            // the session callback, which holds this service, runs sees this command's value.
            ACTION_PLAY -> {
                skipEvent = skipEventForRalrirelApps
                mediaSession?.controller?.transportControls?.play()
            }

            ACTION_PAUSE -> {
                skipEvent = skipEventForRalrirelApps
                mediaSession?.controller?.transportControls?.pause()
            }

            // Tears down the session, leaves the foreground and ends the service; with no session
            // the service still stops.
            ACTION_STOP -> {
                mediaSession?.apply {
                    isActive = false
                    release()
                    this@MediaPlaybackService.mediaSession = null
                }
                running = false
                stopForeground(true)
                stopSelf()
            }
        }
        // Reached for every action, including unknown or null ones: running follows whether a
        // session is live, so it reads false after STOP.
        running = mediaSession != null
        return START_NOT_STICKY
    }

    /**
     * Repeats STOP's cleanup for the case where the system destroys the service without a STOP
     * intent.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaSession?.apply {
            isActive = false
            release()
            this@MediaPlaybackService.mediaSession = null
        }
        running = false
        stopForeground(true)
    }

    fun buildNotification(): Notification {
        val controller =
            mediaSession?.controller
        val playbackState = controller?.playbackState
        // A missing session or state counts as not playing. For example, state PLAYING gives a
        // play small icon, a pause action icon and a button that sends ACTION_PAUSE with request
        // code 101.
        val isPlaying = playbackState?.state == PlaybackStateCompat.STATE_PLAYING
        val smallIcon: Int
        val actionIcon: Int

        if (isPlaying) {
            smallIcon = android.R.drawable.ic_media_play
            actionIcon = android.R.drawable.ic_media_pause
        } else {
            smallIcon = android.R.drawable.ic_media_pause
            actionIcon = android.R.drawable.ic_media_play
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(startInput?.track)
            .setContentText(startInput?.artist)
            .setSmallIcon(smallIcon)
            .addAction(
                NotificationCompat.Action(
                    actionIcon,
                    "Play/Pause",
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        // Below API 33 the button starts this service with ACTION_PLAY or
                        // ACTION_PAUSE, which onStartCommand handles.
                        val action = when {
                            isPlaying -> ACTION_PAUSE
                            else -> ACTION_PLAY
                        }
                        val intent = Intent(this, MediaPlaybackService::class.java)
                            .setAction(action)
                        // Separate request codes keep the play and pause PendingIntents distinct
                        // under FLAG_UPDATE_CURRENT.
                        val requestCode = when (action) {
                            ACTION_PLAY -> REQUEST_CODE_PLAY
                            ACTION_PAUSE -> REQUEST_CODE_PAUSE
                            else -> 0
                        }
                        // FLAG_IMMUTABLE exists only from API 23, so older versions get
                        // FLAG_UPDATE_CURRENT alone.
                        PendingIntent.getService(
                            this,
                            requestCode,
                            intent,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                        )

                    } else {
                        // From API 33 the button instead sends a media-button broadcast built from
                        // the matching PlaybackStateCompat action.
                        val action = when {
                            isPlaying -> PlaybackStateCompat.ACTION_PAUSE
                            else -> PlaybackStateCompat.ACTION_PLAY
                        }
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, action)
                    }
                )
            )
            .setStyle(
                MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(0)
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    companion object {

        private const val TAG = "RalrirelMediaSession"

        /**
         * Intent actions that onStartCommand handles; any other action, or a null one, reaches
         * only the final running update.
         */
        const val ACTION_START = "tech.pritafen.ralrirel.android.action.START"
        const val EXTRA_TRACK = "extra_track"
        const val EXTRA_ARTIST = "extra_artist"
        const val EXTRA_MACHINE_INSTANCE_ID = "extra_machine_instance_id"

        const val ACTION_PLAY = "tech.pritafen.ralrirel.android.action.PLAY"
        const val ACTION_PAUSE = "tech.pritafen.ralrirel.android.action.PAUSE"
        const val ACTION_STOP = "tech.pritafen.ralrirel.android.action.STOP"

        /**
         * Used only for the service PendingIntents built below API 33.
         */
        const val REQUEST_CODE_PLAY = 100
        const val REQUEST_CODE_PAUSE = 101

        const val EXTRA_SKIP_EVENT_FOR_RALRIREL_APPS = "extra_skip_event_for_ralrirel_apps"

        /**
         * Shared by onStartCommand and startForegroundCompat, so re-posting replaces the same
         * notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 998262223
        const val CHANNEL_ID = "INTERNAL_MEDIA_CHANNEL"

        /**
         * Static, so it can be read without a service instance; it is written by START's teardown,
         * STOP, onDestroy and the end of onStartCommand.
         */
        @JvmField
        var running = false

        // Re-posts the foreground notification so it reflects the current playback state.
        @JvmStatic
        fun startForegroundCompat(service: MediaPlaybackService) {
            service.startForeground(NOTIFICATION_ID, service.buildNotification())
        }
    }
}
