package tech.pritafen.ralrirel.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.window.layout.WindowInfoTracker
import app.bridge.CacheService
import app.bridge.PreferencesStore
import app.bridge.WebFlowService
import app.ralrirel.SuperAppInstance
import java.lang.ref.WeakReference
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import tech.pritafen.ralrirel.android.publicModels.RalrirelMachineInstanceManager
import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

/**
 * Robolectric's WebView has no handler even when attached, so the library (MessageProcessor.injectJs)
 * would take it for a destroyed view and drop every answer script; a device's attached WebView has one.
 * Registered for every test in robolectric.properties.
 */
@Implements(WebView::class)
class AttachedWebViewShadow : ShadowWebView() {
    /**
     * The real WebView behind this shadow.
     */
    @RealObject lateinit var view: WebView

    @Implementation
    protected fun getHandler(): Handler? = if (view.isAttachedToWindow) Handler(Looper.getMainLooper()) else null

    /** Every script evaluated, not only the last one. */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before delegating, so the base shadow still tracks the last script.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The test application (robolectric.properties): every test is a fresh app process, but the one test JVM
 * keeps the library's process-wide state, so each test starts by clearing it.
 */
class FreshProcess : Application() {
    override fun onCreate() {
        super.onCreate()
        // These process-wide singletons are set to null so nothing from an earlier test's app
        // carries over.
        PreferencesStore.instance = null
        CacheService.instance = null
        SuperAppInstance.resourcesPrefetched = false
        RalrirelMachineInstanceManager.context = null
        // FileProvider keeps its roots per authority, and each test has its own folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Drops any tracker override left by an earlier test.
        WindowInfoTracker.reset()
        freshWebFlow()
    }

    companion object {
        /** The web flow's persistence flags and its running flow. */
        fun freshWebFlow() {
            // Both are static fields set back to true, so a test that turns them off does not
            // affect the next one.
            listOf("persistenceEnabled", "persistenceAllowed").forEach {
                WebFlowService::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, true)
            }
            // An empty reference means no web flow is running.
            RalrirelWebFlowActivity.activityRef = WeakReference(null)
        }
    }
}
