package app.loader

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.window.layout.WindowInfoTracker
import app.ralrirel.MachineContext
import app.support.ListenerBinding
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.math.sqrt
import tech.pritafen.ralrirel.android.publicModels.OnDeviceShakeListener
import tech.pritafen.ralrirel.android.service.model.NotificationPermissionOutput
import tech.pritafen.ralrirel.android.service.model.WebFlowActivityResultExtraModel
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.ralrirel.android.utils.JsonUtils

/**
 * Base of the player screens: back press, resume, keyboard, shake and fold handling for the
 * machine shown, and the activity results (2019 file picker, 2025 exact-alarm settings, 2026 web
 * flow) that resume the bridge calls waiting on them.
 */
abstract class BasePlayerActivity : AppCompatActivity(), OnDeviceShakeListener {

    /**
     * Set by suppressNextResume: the next resume sends no onResume, and onDestroy does not free the
     * machine's resources again after closeNativeView already did.
     */
    var suppressResume: Boolean = false
    /**
     * Set by the file picker's caller before it starts request 2019. It is resumed with the picked
     * URIs, or with an empty set when the pick is cancelled.
     */
    var filePickerContinuation: CancellableContinuation<Set<Uri>>? = null
    private var notificationContinuation: CancellableContinuation<NotificationPermissionOutput>? = null
    private var webFlowContinuation: CancellableContinuation<Any?>? = null
    /**
     * Resumed by permissionsLauncher's callback, which then clears it.
     */
    private var permissionsContinuation: CancellableContinuation<Map<String, Boolean>>? = null
    private var listenerBinding: ListenerBinding? = null
    private val foldScope = CoroutineScope(Dispatchers.Main)
    /**
     * With -1000, now - lastShakeAt is at least 1000 for any uptime, so the first shake always
     * counts.
     */
    private var lastShakeAt = -1000L

    // Registered at construction, as the activity result API requires.
    private val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            permissionsContinuation?.resume(results)
            // A continuation may be resumed only once. Clearing it keeps a later result from
            // resuming it again.
            permissionsContinuation = null
        }

    /**
     * Enabled from the start, so a back press goes to the machine's navigateBack and does not
     * close the activity. With no machine context the press does nothing.
     */
    val backPressCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            getMachineContext()?.superApp?.ralrirelBridge?.navigateBack()
        }
    }

    private val shakeSensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Acceleration in m/s² on each axis, gravity included, so the ratio is about 1 at
            // rest. 2.7 times 9.80665 is about 26.5 m/s².
            val (x, y, z) = event.values
            // A jolt above 2.7 g is a shake; more jolts within one second belong to the same shake.
            if (sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH < 2.7f) return
            val now = SystemClock.elapsedRealtime()
            // elapsedRealtime is unaffected by wall-clock changes, so the one-second window holds.
            if (now - lastShakeAt < 1000) return
            lastShakeAt = now
            shaked()
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Null when the screen has no machine; most machine calls in this class then do nothing.
     */
    abstract fun getMachineContext(): MachineContext?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The orientation follows the fold state for as long as the activity lives.
        foldScope.launch {
            WindowInfoTracker.getOrCreate(this@BasePlayerActivity).windowLayoutInfo(this@BasePlayerActivity)
                .collect(FoldOrientationCollector(this@BasePlayerActivity))
        }
    }

    override fun onResume() {
        super.onResume()
        // Only one resume is suppressed: the flag resets here, so later resumes notify again.
        if (suppressResume) {
            suppressResume = false
        } else {
            getMachineContext()?.superApp?.ralrirelBridge?.notifyListenerKey(AppListenerCommonKeys.onResume)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A cancelled scope cannot launch again, which is fine because the activity is ending.
        foldScope.cancel()
        // Null when registerActivityListener never ran.
        listenerBinding?.removeListener()
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(shakeSensorListener)
    }

    override fun shaked() {
        // Each listener receives this activity. Without a machine context no listener is called.
        getMachineContext()?.superApp?.deviceShakeListeners?.forEach { it(this) }
    }

    /**
     * Needs setContentView done, since ListenerBinding watches the content view.
     */
    fun registerActivityListener() {
        // The binding and the shake listener are both released in onDestroy.
        listenerBinding = ListenerBinding(this, LoaderStateHolder(this))
        val sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        sensorManager.registerListener(shakeSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
    }

    fun suppressNextResume() {
        suppressResume = true
    }

    /**
     * The system status_bar_height dimen in px, or 0 when it is not defined.
     */
    fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when the name is unknown, hence the > 0 check.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    fun setNotificationContinuation(c: CancellableContinuation<NotificationPermissionOutput>) {
        notificationContinuation = c
    }

    fun setWebFlowContinuation(c: CancellableContinuation<Any?>) {
        webFlowContinuation = c
    }

    /**
     * The returned call asks for all permissions at once and yields each one's grant.
     */
    fun requestPermissions(permissions: List<String>): suspend () -> Map<String, Boolean> = {
        suspendCancellableCoroutine<Map<String, Boolean>> { cont ->
            permissionsContinuation = cont
            // Replaces any continuation already waiting; only the latest one is resumed.
            permissionsLauncher.launch(permissions.toTypedArray())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2019 -> {
                // A cancelled or failed pick resumes with an empty set, not an error.
                val uris = mutableSetOf<Uri>()
                if (resultCode == RESULT_OK) {
                    // A multiple selection arrives in clipData and a single one in data. Both are
                    // gathered, and the set keeps one copy of a URI found in both.
                    data?.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
                    data?.data?.let { uris.add(it) }
                }
                filePickerContinuation?.resume(uris)
            }
            // The settings screen gives back no result, so the grant is checked again.
            2025 -> notificationContinuation?.resumeWith(runCatching {
                // With no machine context the call fails with android.ui.context.not.found.
                getMachineContext()?.superApp?.superAppService?.notificationService?.getSchedulePermission()
                    ?: throw Exception("android.ui.context.not.found")
            })
            // No extra means the flow ended without an answer, as on a back press.
            2026 -> webFlowContinuation?.resumeWith(runCatching {
                val result = data?.getStringExtra("EXTRA_WEB_FLOW_OUTPUT")
                    ?.let { JsonUtils.getBaseGson().fromJson(it, WebFlowActivityResultExtraModel::class.java) }
                    ?: throw Exception("WebFlowService.user.aborted")
                // A flow that reports failure fails the call with its own message.
                if (!result.success) throw Exception(result.errorMessage)
                // On success the output is returned as is, possibly null.
                result.webFlowOutput
            })
        }
    }
}
