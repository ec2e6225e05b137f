package app.ralrirel

import android.app.Activity
import android.content.Context
import android.util.Log
import app.loader.RalrirelAppLoaderFragment
import java.lang.ref.WeakReference

/**
 * Per-instance state; the activity is weakly held so this object never keeps it alive. The wait
 * callback is held strongly: nothing else keeps it until the awaited activity attaches.
 */
class MachineContext(
    val instanceId: String,
) {
    internal var androidContext: Context? = null
    private var activityRef: WeakReference<Activity?> = WeakReference(null)
    var loaderFragment: RalrirelAppLoaderFragment? = null
    var appId: String? = null
    var superApp: SuperAppInstance? = null
    var waitCallback: ((Activity) -> Unit)? = null

    val activity: Activity?
        get() = activityRef.get()

    /**
     * Passing null clears the activity; the waiting callback fires only for a non-null activity,
     * and stays set afterwards.
     */
    fun attachActivity(activity: Activity?) {
        activityRef = WeakReference(activity)
        val callback = waitCallback
        if (callback != null && activity != null) {
            println("RalrirelMachineContext.waitForNextPlayer.resolved ($instanceId)")
            callback.invoke(activity)
        }
    }

    /**
     * Throws rather than returning null so callers fail fast when no context was attached.
     */
    fun getAndroidContext(): Context {
        if (androidContext != null) {
            return androidContext!!
        }
        val message = "RalrirelMachineContext.getAndroidContext.error.instanceId ($instanceId)"
        println(message)
        Log.d("recoverState", message)
        throw Exception("android.context.not.found")
    }

    /**
     * The activity may have been collected even after attachActivity, so this can throw at any
     * time.
     */
    fun getAndroidUIContext(): Activity {
        val activity = activityRef.get()
        if (activity == null) {
            println("RalrirelMachineContext.getAndroidUIContext.error.instanceId ($instanceId)")
            throw Exception("android.ui.context.not.found")
        }
        return activity
    }
}
