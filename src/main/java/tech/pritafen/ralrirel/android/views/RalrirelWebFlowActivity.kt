/*
 * Hosts a web flow in a WebView. It reads a JSON WebFlowActivityExtraModel from the launching
 * intent, loads the start URL, and returns a JSON WebFlowActivityResultExtraModel through
 * finishWithSuccess or finishWithError. The per-instance state (input, navigation history, count
 * and limit) is exposed through companion helpers that take the activity, and activityRef weakly
 * holds the most recently created instance. onCreate must choose the WebView data directory before
 * creating any WebView, then build the layout, configure the WebView with FlowWebViewClient and
 * PopupWebChromeClient, and overlay a close button wired to AbortFlowAction. onDestroy wipes
 * WebView data and cookies when storage is not persistent.
 */
package tech.pritafen.ralrirel.android.views

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.loader.AbortFlowAction
import app.loader.CloseButtonView
import app.loader.DrawableAnimationEndStarter
import app.loader.FlowWebViewClient
import app.loader.PopupWebChromeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.roundToInt
import tech.pritafen.ralrirel.android.service.model.RecordedNavigation
import tech.pritafen.ralrirel.android.service.model.WebFlowActivityExtraModel
import tech.pritafen.ralrirel.android.service.model.WebFlowActivityResultExtraModel
import tech.pritafen.ralrirel.android.service.model.WebFlowInput
import tech.pritafen.ralrirel.android.service.model.WebFlowOutput
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.ralrirel_android.R

class RalrirelWebFlowActivity : AppCompatActivity() {

    companion object {
        /**
         * A weak reference, so holding it never keeps a finished activity alive; it is set at the
         * end of onCreate and cleared in onDestroy only when storage is not persistent.
         */
        var activityRef: WeakReference<RalrirelWebFlowActivity> = WeakReference(null);

        /**
         * Both outcomes report RESULT_OK, so the caller tells them apart by the success flag
         * inside the JSON stored under EXTRA_WEB_FLOW_OUTPUT.
         */
        fun finishWithError(activity: RalrirelWebFlowActivity, errorMessage: String) {
            val data = Intent();
            val dto = WebFlowActivityResultExtraModel(
                success = false, errorMessage = errorMessage
            )
            data.putExtra("EXTRA_WEB_FLOW_OUTPUT", JsonUtils.getBaseGson().toJson(dto))
            Log.i(RalrirelWebFlowActivity::class.simpleName, "finishErrorFlow")
            activity.setResult(Activity.RESULT_OK, data)
            activity.finish();
        }

        fun finishWithSuccess(activity: RalrirelWebFlowActivity, data: WebFlowOutput?) {
            val resultIntent = Intent();
            val dto = WebFlowActivityResultExtraModel(
                success = true, webFlowOutput = data
            )
            resultIntent.putExtra("EXTRA_WEB_FLOW_OUTPUT", JsonUtils.getBaseGson().toJson(dto))
            Log.i(RalrirelWebFlowActivity::class.simpleName, "finishSuccessFlow")
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.finish();
        }

        /**
         * Compares the URI host exactly against allowedDomains, so a subdomain needs its own
         * entry, or allows any host when the list holds "*". A null input or null list yields
         * false, and a null URI passes only through "*".
         */
        fun isDomainAllowed(activity: RalrirelWebFlowActivity, uri: Uri?): Boolean {
            val input = activity.flowInput
            val allowedDomains = input?.allowedDomains;
            if (allowedDomains != null && allowedDomains.contains(uri?.host)) {
                return true;
            }
            if (allowedDomains != null && allowedDomains.contains("*")) {
                return true;
            }
            return false;
        }

        fun getNavigationHistory(activity: RalrirelWebFlowActivity): ArrayList<RecordedNavigation> {
            return activity.navigationHistory;
        }

        fun getNavigationCount(activity: RalrirelWebFlowActivity): Int {
            return activity.navigationCount;
        }

        fun setNavigationCount(activity: RalrirelWebFlowActivity, count: Int) {
            activity.navigationCount = count;
        }

        fun getNavigationLimit(activity: RalrirelWebFlowActivity): Int {
            return activity.navigationLimit;
        }

        fun getFlowInput(activity: RalrirelWebFlowActivity): WebFlowInput? {
            return activity.flowInput;
        }
    }

    var webView: WebView? = null;
    var rootLayout: FrameLayout? = null;
    var flowInput: WebFlowInput? = null;
    var progressBar: ProgressBar? = null;
    /**
     * Kept when the input has no maxNavigationLimit; for example, an input limit of 5 replaces it,
     * and a missing input or limit leaves 10.
     */
    var navigationLimit: Int = 10;
    private var persistentStorage: Boolean = true;
    val navigationHistory: ArrayList<RecordedNavigation> = arrayListOf();
    var navigationCount: Int = 0;
    var onLoadScriptInjected: Boolean = false;


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // setDataDirectorySuffix exists only from API 28, so older devices fail here before any
        // setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw Exception("android.9.api.28.required")
        }
        val extraWebInfo =
            intent.getStringExtra("EXTRA_WEB_FLOW_INPUT")
        val webFlowActivityExtraModel: WebFlowActivityExtraModel = JsonUtils.getBaseGson().fromJson(
            extraWebInfo, WebFlowActivityExtraModel::class.java
        )
        this.flowInput = webFlowActivityExtraModel.webFlowInput
        // History is seeded with the start URL, so it holds one entry before any page loads.
        this.navigationHistory.add(RecordedNavigation(this.flowInput?.startUrl));
        navigationLimit = this.flowInput?.maxNavigationLimit?.toInt() ?: navigationLimit;
        persistentStorage = webFlowActivityExtraModel.persistentStorage;
        // The data directory suffix must be set before the first WebView in the process is
        // created, so this runs before WebView(this), and after persistentStorage is read, which
        // picks the suffix.
        configureDataDirectory()
        rootLayout = FrameLayout(this);
        setContentView(rootLayout);
        webView = WebView(this);
        setupProgressBar();
        webView?.apply {
            settings.apply {
                javaScriptEnabled = true;
                domStorageEnabled = true;
                setSupportMultipleWindows(true);
                javaScriptCanOpenWindowsAutomatically = true;
                userAgentString = "Mozilla/5.0 (Linux; Android 15; Build/TP1A.220624.014; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/Mobile Safari/537.36";
                // Non-persistent flows bypass the HTTP cache for every load.
                cacheMode = if (persistentStorage) {
                    WebSettings.LOAD_DEFAULT
                } else {
                    WebSettings.LOAD_NO_CACHE;
                }
            }
            webViewClient = FlowWebViewClient(this@RalrirelWebFlowActivity)
            webChromeClient = PopupWebChromeClient(this@RalrirelWebFlowActivity, webView = this)
        };

        val closeButtonContainer = FrameLayout(this);
        val defaultCloseButtonSize = 30; // 30dp
        val density: Float = resources.displayMetrics.density

        // The button is 30dp square with 16dp top and 18dp end margins and 6dp elevation; at
        // density 3 that is 90px square, 48px and 54px margins, and 18px elevation.
        val buttonLayoutParams = LayoutParams(
            (defaultCloseButtonSize * density).roundToInt(),
            (defaultCloseButtonSize * density).roundToInt()
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = (16 * density).roundToInt()
            rightMargin = (18 * density).roundToInt()
        };
        androidx.core.view.ViewCompat.setElevation(
            closeButtonContainer,
            (6 * density).roundToInt().toFloat()
        );

        val closeButton = CloseButtonView(this, onCloseClick = AbortFlowAction(activity = this));
        val centerParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        closeButtonContainer.addView(closeButton, centerParams)

        rootLayout?.let { rl ->
            rl.addView(closeButtonContainer, buttonLayoutParams)
        }

        // Moves the container to the end of the root's child list, so it draws above children
        // added earlier, including the progress bar.
        closeButtonContainer.bringToFront();

        this.flowInput?.startUrl?.let { sUrl -> webView?.loadUrl(sUrl); }
        activityRef = WeakReference(this)
    };

    override fun onDestroy() {
        super.onDestroy()
        // Cookies are removed through the process-wide CookieManager, which also affects every
        // other WebView in the process; flush writes the removal to storage.
        if(!persistentStorage) {
            this.webView?.apply {
                clearHistory()
                clearCache(true)
                clearFormData()
                removeAllViews()
                destroy()
            }

            activityRef = WeakReference(null);

            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            this.webView?.destroy()
        }
    }

    fun injectJavaScript(code: String) {
        // The try/catch keeps a failing snippet from raising an uncaught page error, and the
        // trailing true gives the script a plain result value; the result callback is null, so
        // nothing is read back.
        val handlerCode = """
            try {
               $code
            } catch(e) {
                console.debug("injectJS error: ", e);
            }
            true;
        """
        // evaluateJavascript must run on the UI thread, so dispatching to Main lets callers use
        // this from any thread; nothing runs if webView is null.
        CoroutineScope(Dispatchers.Main).launch {
            webView?.evaluateJavascript(handlerCode, null);
        }
    };

    /**
     * The fixed suffix reuses one data directory across launches, while a random UUID suffix gives
     * a fresh, empty directory. A suffix can be set only once per process and fails after a
     * WebView exists; in that case the exception is logged and the earlier directory stays in use.
     */
    private fun configureDataDirectory() {
        try {
            if (this.persistentStorage) {
                WebView.setDataDirectorySuffix("ralrirel_webflow_0C2B4209-1953-4206-A8D2-7B182CD4890F")
            } else {
                WebView.setDataDirectorySuffix("disableDataPersistence_" + UUID.randomUUID())
            }
        } catch (e: java.lang.Exception) {
            Log.i("WebFlowActivity", "suffix already defined for this process")
        }
    }

    /**
     * Builds a centered spinner and adds it to rootLayout, so it must run after rootLayout is
     * created.
     */
    fun setupProgressBar() {
        val bar = ProgressBar(this).apply {
            id = View.generateViewId()

            // Create layout parameters to center the ProgressBar in the FrameLayout
            val layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            this.layoutParams = layoutParams
            visibility = View.GONE;
            indeterminateTintList = ContextCompat.getColorStateList(context, R.color.ralrirel_app_progress);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            bar.visibility = View.VISIBLE;
            return;
        }

        val spinnerDrawable: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(this, R.drawable.spinner);
        bar.indeterminateDrawable = spinnerDrawable;
        bar.visibility = View.VISIBLE;
        // The animation callback is registered only when the spinner drawable could be created.
        spinnerDrawable?.let { avd ->
            val callback = DrawableAnimationEndStarter(avd);
            avd.registerAnimationCallback(callback);
        }

        progressBar = bar
        rootLayout?.addView(bar)
    };

}
