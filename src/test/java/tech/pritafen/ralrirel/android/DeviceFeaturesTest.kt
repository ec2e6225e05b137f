/*
 * Exercises the device services a mini-app reaches through the bridge: location and notification
 * permissions, immediate and scheduled local pushes, biometrics, clipboard, sharing, deeplinks,
 * browser and settings screens, and a foreground media session. Each test starts a player, posts
 * bridge calls through call and compares the text reply, which reads as resolve or reject followed
 * by the JSON result or error code. Where a call waits on the user or the system, the answer
 * lambda plays that part before the reply is read: it finds the activity the call started for a
 * result, feeds back a result through the player activity's shadow and idles. Robolectric shadows
 * of the system services set up the state each case needs and record what the code did.
 */
package tech.pritafen.ralrirel.android

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.biometrics.BiometricManager
import android.location.LocationManager
import android.media.session.ISessionCallback
import android.media.session.MediaSession
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import tech.pritafen.ralrirel.android.MiniAppHost.app
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.failure
import tech.pritafen.ralrirel.android.MiniAppHost.idle
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.android.service.MediaPlaybackService
import tech.pritafen.ralrirel.android.service.model.BiometricPromptInfo
import tech.pritafen.ralrirel.android.service.open.OpenBiometricAuthenticateInput
import tech.pritafen.ralrirel.android.service.open.RalrirelOpenServicesFacade

/** Jobs 22-26 and 28: device features a running mini-app reaches through the bridge. */
@RunWith(RobolectricTestRunner::class)
class DeviceFeaturesTest {

    /**
     * Set by start and replaced on each start, so webView and activity are getters that always
     * read the current player's views.
     */
    private lateinit var player: MiniAppHost.Player
    private val webView get() = player.webView
    private val activity get() = player.activity

    /**
     * Tests that need host methods registered before launch build their own machine and pass it
     * in; the rest get a fresh configured one.
     */
    private fun start(machine: RalrirelMachine = configured()) {
        player = run(machine, slug = "savings")
    }

    /** Posts a bridge message as the page does; [answer] plays the user's part before the reply. */
    private fun call(method: String, args: String = "{}", answer: () -> Unit = {}) = player.answer(method, args, answer)

    private val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

    /**
     * Drains the activity's queue of activities started for a result until one with the given
     * action turns up, returning null when the queue runs out; entries skipped on the way are
     * consumed and can't be read again.
     */
    private fun startedForResult(action: String) =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == action }

    /** The system's permission dialog answers through the player activity. */
    private fun grant(vararg granted: Boolean) {
        // The Booleans must match the requested permission names one for one and in order; each
        // becomes 0 when granted and -1 when denied, is delivered as the dialog's result, and idle
        // then lets the bridge reply complete.
        val request = startedForResult(REQUEST_PERMISSIONS)!!
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(granted.size, names.size)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted.map { if (it) 0 else -1 }.toIntArray()))
        idle()
    }

    /**
     * Marks the permission as one whose rationale should be shown, which turns the answer to a
     * refused request from BLOCKED into DENIED in the cases below.
     */
    private fun rationale(permission: String) = shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)

    @Test
    fun geolocationPermissionRequestsAnswerThroughThePlayer() {
        start()
        assertEquals("""resolve {"status":"BLOCKED","details":null}""", call("geolocationCheckPermission"))
        // A precise request asks for two permissions, so grant takes two values: both granted
        // gives GRANTED precise, fine refused with coarse granted gives LIMITED approximate, while
        // an approximate request asks for one.
        assertEquals("""resolve {"status":"GRANTED","details":{"precision":"precise"}}""",
            call("geolocationRequestPermission", """{"precision":"precise"}""") { grant(true, true) })
        assertEquals("""resolve {"status":"LIMITED","details":{"precision":"approximate"}}""",
            call("geolocationRequestPermission", """{"precision":"precise"}""") { grant(false, true) })
        assertEquals("""resolve {"status":"BLOCKED","details":null}""",
            call("geolocationRequestPermission", """{"precision":"approximate"}""") { grant(false) })
        rationale(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("""resolve {"status":"DENIED","details":null}""",
            call("geolocationRequestPermission", """{"precision":"approximate"}""") { grant(false) })
        assertEquals("""resolve {"status":"GRANTED","details":{"precision":"approximate"}}""",
            call("geolocationRequestPermission", """{"precision":"approximate"}""") { grant(true) })
        // The dialog answers above shape only the replies; the app still holds no location
        // permission, so reading the location is refused until coarse location is granted directly
        // below.
        assertEquals("""reject "Ralrirel.PermissionError.permissionNotGranted"""", call("geolocationGetCurrentLocation"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Holding only coarse location, a check for approximate precision is GRANTED while a check
        // for precise precision is LIMITED to approximate.
        assertEquals("""resolve {"status":"GRANTED","details":{"precision":"approximate"}}""",
            call("geolocationCheckPermission", """{"precision":"approximate"}"""))
        assertEquals("""resolve {"status":"LIMITED","details":{"precision":"approximate"}}""",
            call("geolocationCheckPermission", """{"precision":"precise"}"""))
        // Approximate permission suffices; Play services location can't be had here and answers a failure.
        assertEquals("""reject "Ralrirel.GeolocationService.error.getting.location"""", call("geolocationGetCurrentLocation"))
    }

    @Test
    fun locationOffIsUnavailable() {
        start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // Location switched off outweighs granted permissions: check and request both answer
        // UNAVAILABLE, reading the location is rejected with its own code, and no permission
        // dialog is started.
        assertEquals("""resolve {"status":"UNAVAILABLE","details":null}""", call("geolocationCheckPermission"))
        assertEquals("""resolve {"status":"UNAVAILABLE","details":null}""", call("geolocationRequestPermission", """{"precision":"precise"}"""))
        assertEquals("""reject "Ralrirel.PermissionError.locationNotEnable"""", call("geolocationGetCurrentLocation"))
        assertNull(startedForResult(REQUEST_PERMISSIONS))
    }

    @Test
    fun notificationPermissionAndImmediatePushOpeningTheDeeplink() {
        start()
        // Notification permission follows the location pattern: granted answers GRANTED, a refusal
        // answers BLOCKED, and DENIED once the rationale flag is set.
        assertEquals("""resolve {"status":"GRANTED"}""", call("notificationCheckPermission"))
        assertEquals("""resolve {"status":"GRANTED"}""", call("notificationRequestPermission") { grant(true) })
        assertEquals("""resolve {"status":"BLOCKED"}""", call("notificationRequestPermission") { grant(false) })
        rationale(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("""resolve {"status":"DENIED"}""", call("notificationRequestPermission") { grant(false) })

        // A delay of 0 posts the notification at once and resolves with an empty object; exactly
        // one notification must then be in the manager.
        assertEquals("resolve {}", call("notificationSendLocalPush",
            """{"id":"n1","title":"Saved","message":"Goal reached","deeplink":"savings://goal/1","delayInMilliseconds":0}"""))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Saved", shadowOf(notification).contentTitle)
        assertEquals("Goal reached", shadowOf(notification).contentText)
        // Sending the content intent stands for a tap; it starts an ACTION_VIEW carrying the
        // deeplink as data, read from the application's shadow since it doesn't start from the
        // player activity.
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("savings://goal/1", opened.dataString)
    }

    @Test
    fun delayedPushNeedsExactAlarmsThenSchedulesListsAndCancels() {
        start()
        val push = """{"id":"n2","title":"Later","message":"Tick","deeplink":"savings://later","delayInMilliseconds":60000}"""
        // Until exact alarms may be scheduled, the schedule check is DENIED and a delayed push is
        // rejected before anything is scheduled.
        assertEquals("""resolve {"status":"DENIED"}""", call("notificationCheckSchedulePermission"))
        assertEquals("""reject "NotificationService.sendLocalPush.localPushSchedulingPermissionDenied"""", call("notificationSendLocalPush", push))
        // The exact-alarm settings screen gives no result: its return re-checks the grant.
        assertEquals("""resolve {"status":"GRANTED"}""", call("notificationRequestSchedulePermission") {
            // Exact alarms are allowed before the cancelled result arrives, so the check made on
            // return sees them and the call answers GRANTED.
            val settings = startedForResult(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)!!
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
            idle()
        })

        assertEquals("resolve {}", call("notificationSendLocalPush", push))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // The push becomes one exact wake-up alarm on wall-clock time, allowed while idle, due
        // about the 60000 ms delay from now; the 50_000..60_000 window leaves room for time spent
        // before the check.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.isAllowWhileIdle && alarm.windowLengthMs == 0L)
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 50_000..60_000)
        // The listing puts nextOccurrence first and then the notification without its delay; group
        // 1 is that time, which must fall within one second after the alarm's trigger time, and
        // group 2 is the rest.
        val listed = Regex("""resolve \{"schedules":\[\{"nextOccurrence":(\d+),(.*)}]}""").find(call("notificationListLocalSchedules"))!!
        assertTrue(listed.groupValues[1].toLong() - alarm.triggerAtMs in 0..1000)
        assertEquals(""""notification":{"id":"n2","title":"Later","message":"Tick","deeplink":"savings://later"}""", listed.groupValues[2])

        // Cancelling by id removes the alarm and empties the listing.
        assertEquals("resolve {}", call("notificationCancelLocalSchedule", """{"id":"n2"}"""))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("""resolve {"schedules":[]}""", call("notificationListLocalSchedules"))
    }

    @Test
    fun pushWithoutNotificationPermissionIsRefused() {
        start()
        // With exact alarms allowed but notifications disabled, both checks report DENIED, so the
        // schedule permission also depends on the notification permission; sending and requesting
        // schedule permission are rejected with notification codes and nothing is posted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("""resolve {"status":"DENIED"}""", call("notificationCheckPermission"))
        assertEquals("""resolve {"status":"DENIED"}""", call("notificationCheckSchedulePermission"))
        assertEquals("""reject "NotificationService.sendLocalPush.notificationPermissionDenied"""", call("notificationSendLocalPush",
            """{"id":"n3","title":"T","message":"M","deeplink":"savings://x","delayInMilliseconds":0}"""))
        assertEquals("""reject "NotificationService.requestSchedulePermission.notificationPermissionDenied"""",
            call("notificationRequestSchedulePermission"))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun biometricsFromTheBridgeAndFromAHostMethod() {
        val machine = configured()
        var services: RalrirelOpenServicesFacade? = null
        // bioStatus keeps the services facade it receives so the test can call biometricService
        // directly after the machine has stopped.
        machine.bridge.exposeMethod("host", "bioStatus") { services = it.openServices; it.openServices.biometricService.checkStatus() }
        // bioAuth fixes the title and subtitle and takes the cancel label from the call's data,
        // null when absent; the last dynamicMethod call leaves it out and gets
        // promptInputRequired, like the bridge call without cancelButton.
        machine.bridge.exposeMethod("host", "bioAuth") {
            it.openServices.biometricService.authenticate(OpenBiometricAuthenticateInput(false,
                BiometricPromptInfo("Pay", "Confirm", it.data.optString("cancel", null))))
        }
        start(machine)
        val prompt = """{"android":{"promptInfo":{"title":"Unlock","subtitle":"Savings","cancelButton":"Cancel"}}}"""
        // Bridge prompts come from android.promptInfo and the shown prompt must carry the title
        // sent; an error answer resolves FAILURE with its message as detail, and prompt info
        // lacking cancelButton is rejected without showing a prompt.
        assertEquals("""resolve {"type":"Biometric","status":"AVAILABLE"}""", call("biometricsCheckStatus"))
        assertEquals("""resolve {"result":"SUCCESS","detail":null}""", call("biometricsAuthenticate", prompt) {
            assertEquals("Unlock", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            idle()
        })
        assertEquals("""resolve {"result":"FAILURE","detail":"Cancelled by user"}""", call("biometricsAuthenticate", prompt) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by user")
            idle()
        })
        assertEquals("""reject "BiometricsServiceError.promptInputRequired"""",
            call("biometricsAuthenticate", """{"android":{"promptInfo":{"title":"Unlock","subtitle":"Savings"}}}"""))

        // dynamicMethod routes to the host method registered under namespace and methodName,
        // passing args as its data, and the host's result comes back in the same form as a
        // built-in method's.
        assertEquals("""resolve {"type":"Biometric","status":"AVAILABLE"}""",
            call("dynamicMethod", """{"namespace":"host","methodName":"bioStatus"}"""))
        assertEquals("""resolve {"result":"SUCCESS","detail":null}""",
            call("dynamicMethod", """{"namespace":"host","methodName":"bioAuth","args":{"cancel":"No"}}""") {
                assertEquals("Pay", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                idle()
            })
        assertEquals("""reject "BiometricsServiceError.promptInputRequired"""",
            call("dynamicMethod", """{"namespace":"host","methodName":"bioAuth"}"""))
        // Once the app's screen is gone there is nothing to show a prompt on: the host's call fails, it doesn't hang.
        runBlocking { machine.stop() }
        // withTimeout(5000) turns a hang into a test failure, so the call must end with the
        // fragmentNotAvailable code instead of waiting on a prompt that can't be shown.
        assertEquals("BiometricsServiceError.fragmentNotAvailable", failure {
            withTimeout(5000) { services!!.biometricService.authenticate(OpenBiometricAuthenticateInput(false, BiometricPromptInfo("Pay", "Confirm", "No"))) }
        })

        // Once the biometric manager can't authenticate, status is NOT_SUPPORTED and authenticate
        // resolves FAILURE with that status as detail without any prompt, so no answer lambda is
        // needed.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertEquals("""resolve {"type":"Biometric","status":"NOT_SUPPORTED"}""", call("biometricsCheckStatus"))
        assertEquals("""resolve {"result":"FAILURE","detail":"NOT_SUPPORTED"}""", call("biometricsAuthenticate", prompt))
    }

    @Test
    fun clipboardSetThenGet() {
        start()
        // An empty clipboard reads as null; setting text writes the primary clip that the next
        // read returns.
        assertEquals("resolve null", call("clipboardGetText"))
        assertEquals("resolve {}", call("clipboardSetText", """{"text":"IBAN 123"}"""))
        assertEquals("IBAN 123", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("""resolve "IBAN 123"""", call("clipboardGetText"))
    }

    @Test
    fun shareDeeplinksBrowserAndAppSettings() {
        start()
        // Reads the next activity started from the player activity, or null when none was started.
        val started = { shadowOf(activity).nextStartedActivity }
        // Both share calls start a chooser wrapping an ACTION_SEND whose EXTRA_TEXT is the url or
        // the text sent.
        call("shareLink", """{"url":"https://savings.localhost/goal"}""")
        started().let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            val send = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("https://savings.localhost/goal", send.getStringExtra(Intent.EXTRA_TEXT))
        }
        call("shareText", """{"text":"Join me"}""")
        assertEquals("Join me", started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        // With no activity resolving the scheme, canOpenDeeplink answers false and openDeeplink
        // rejects without starting anything; registering a resolver for the same ACTION_VIEW
        // intent makes both succeed.
        assertEquals("resolve false", call("canOpenDeeplink", """{"url":"bank://pay"}"""))
        assertEquals("""reject "cannot.open"""", call("openDeeplink", """{"url":"bank://pay"}"""))
        assertNull(started())
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bank://pay")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.bank"; name = "com.bank.Pay" } })
        assertEquals("resolve true", call("canOpenDeeplink", """{"url":"bank://pay"}"""))
        assertEquals("resolve {}", call("openDeeplink", """{"url":"bank://pay"}"""))
        assertEquals("bank://pay", started().dataString)

        // A non-https URL is rejected and starts nothing; an https URL opens as a plain view
        // intent with no extras, while inApp adds the Custom Tabs session extra.
        assertEquals("""reject "required.https"""", call("openBrowser", """{"url":"http://savings.localhost"}"""))
        assertNull(started())
        call("openBrowser", """{"url":"https://savings.localhost/terms"}""")
        started().let { assertEquals("https://savings.localhost/terms", it.dataString); assertTrue(it.extras == null) }
        call("openBrowser", """{"url":"https://savings.localhost/terms","inApp":true}""")
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertTrue(it.hasExtra("android.support.customtabs.extra.SESSION"))
        }

        // Opens the details settings screen for this app's own package URI.
        assertEquals("resolve {}", call("systemOpenAppSettings"))
        started().let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }
    }

    @Test
    fun mediaSessionRunsInTheForegroundAndReportsSystemControls() {
        start()
        assertEquals("resolve {}", call("mediaSessionStart", """{"track":"Lo-fi","artist":"Savings FM"}"""))
        // Robolectric doesn't run started services, so the test builds the service from the intent
        // mediaSessionStart started and runs startCommand itself, doing the same for later calls
        // with start ids 2 and 3.
        val service = Robolectric.buildService(MediaPlaybackService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val media = service.get()
        val shown = { shadowOf(media).lastForegroundNotification }
        assertEquals("Lo-fi", shadowOf(shown()).contentTitle)
        assertEquals("Savings FM", shadowOf(shown()).contentText)
        // The foreground notification shows track and artist and carries the session token under
        // android.mediaSession, linking it to the system's media controls.
        assertEquals(media.mediaSession!!.sessionToken.token, shown().extras.getParcelable("android.mediaSession", MediaSession.Token::class.java))

        // The system's media controls act on the session; its callback reaches the app.
        val system = MediaSession::class.java.getDeclaredField("mCbStub")
            .apply { isAccessible = true }.get(media.mediaSession!!.mediaSession as MediaSession) as ISessionCallback
        val notified = { shadowOf(webView).lastEvaluatedJavascript }
        // A system play notifies the page with onMediaSessionPlay and sets the notification's
        // small icon to ic_media_play.
        system.onPlay("com.android.systemui", 1, 1000)
        idle()
        assertTrue(notified().contains("notify(\"onMediaSessionPlay\", null)"))
        assertEquals(android.R.drawable.ic_media_play, shown().smallIcon.resId)

        // A pause the app asked for itself is not echoed back to it.
        assertEquals("resolve {}", call("mediaSessionPause"))
        // After the app's own pause reaches the service, the next system pause produces no notify,
        // leaving the reply to mediaSessionPause as the last script; only the following system
        // pause is reported.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        system.onPause("com.android.systemui", 1, 1000)
        idle()
        assertTrue(notified().contains("\"res\":{}"))
        assertEquals(android.R.drawable.ic_media_pause, shown().smallIcon.resId)
        system.onPause("com.android.systemui", 1, 1000)
        idle()
        assertTrue(notified().contains("notify(\"onMediaSessionPause\", null)"))

        // Stopping makes the service stop itself, leave the foreground and drop its session.
        assertEquals("resolve {}", call("mediaSessionStop"))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        assertTrue(shadowOf(media).isStoppedBySelf && shadowOf(media).isForegroundStopped)
        assertNull(media.mediaSession)
    }
}
