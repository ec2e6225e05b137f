/*
 * Hosts a WebView that loads a bootstrap URL for the machine instance named in the fragment's JSON
 * arguments, shows a loading indicator until stopLoading runs, and can swap in an error screen.
 * onCreate decodes the input, runs AppLoadAction synchronously and registers itself on the
 * MachineContext for that instance id. onViewCreated then calls bindInput, which themes the views,
 * picks a loading indicator and ends in createWebView. The machine getter restarts the process
 * when the instance id is missing, and createWebView does the same when the machine has no bridge.
 * Once the WebView first becomes visible, startAutoFocus polls up to four times to focus an
 * element marked for native focus and open the keyboard.
 */
package app.loader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.jakewharton.processphoenix.ProcessPhoenix
import app.bridge.JsBridge
import app.ralrirel.MachineContext
import app.ralrirel.StateRecovery
import app.support.CookieLoader
import app.support.ThemeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tech.pritafen.ralrirel.android.models.RalrirelAppOpenType
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity
import tech.pritafen.ralrirel.ralrirel_android.R

/**
 * Fragment responsible for loading ralrirel apps.
 */
class RalrirelAppLoaderFragment : Fragment() {

    /**
     * Set by bindInput; destroyed and cleared in onDestroy.
     */
    var webView: WebView? = null
    /**
     * Host-generated loading view added by bindInput; stopLoading removes it from the root layout.
     */
    var loadingView: View? = null
    /**
     * Assigned by bindInput, while ralrirelAppLoaderInput below is assigned in onCreate. bindInput
     * reads openType and the banner flag from the latter, but the theme and URL from its
     * parameter.
     */
    var input: RalrirelAppLoaderInput? = null
    lateinit var ralrirelAppLoaderInput: RalrirelAppLoaderInput
    /**
     * Assigned in onCreateView; every view lookup in this class goes through it, so none may run
     * before the view is created.
     */
    lateinit var mainView: View
    var machineInstanceId: String? = null

    /**
     * Nothing is cached, so each read looks the context up again in StateRecovery by instance id.
     */
    val machine: MachineContext
        get() {
            val instanceId = machineInstanceId
            if (instanceId == null) {
                android.util.Log.e(
                    "recoverState",
                    "force restart by unknown RALRIREL_MACHINE_INSTANCE_ID on loader"
                )
                ProcessPhoenix.triggerRebirth(context)
                // Throwing after scheduling the restart means the getter never returns without a
                // context, so callers stop at this point.
                throw Exception("RalrirelAppLoaderFragment.empty.bundle")
            }
            return StateRecovery.getOrCreateContext(instanceId)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, ralrirelAppLoaderInput stays uninitialised and onViewCreated fails when
        // bindInput reads it.
        arguments?.let {
            ralrirelAppLoaderInput = JsonUtils.getBaseGson().fromJson(
                it.getString("paramJsonRalrirelAppLoaderInput"),
                RalrirelAppLoaderInput::class.java
            )
            val machineInstId = ralrirelAppLoaderInput.RALRIREL_MACHINE_INSTANCE_ID
            machineInstanceId = machineInstId
            android.util.Log.d("recoverState", "loaderFragment.onCreate ($machineInstId)")
            // Blocks the calling thread until the load completes, so the machine is prepared
            // before this fragment is stored on it.
            runBlocking {
                AppLoadAction(machineInstId, this@RalrirelAppLoaderFragment).load()
            }
            // Relies on machineInstanceId being assigned above; if it were not, this read would
            // restart the process.
            machine.loaderFragment = this
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val viewInflated =
            inflater.inflate(R.layout.fragment_ralrirel_app_loader, container, false)
        mainView = viewInflated
        return viewInflated
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindInput(ralrirelAppLoaderInput)
    }

    override fun onDestroy() {
        super.onDestroy()
        webView?.destroy()
        webView = null
    }

    fun bindInput(input: RalrirelAppLoaderInput) {
        this.input = input
        // A var because it is looked up again if the first lookup finds no WebView.
        var webViewInstance = mainView.findViewById<WebView>(R.id.wv_ralrirel)
        val activityView = mainView.findViewById<RelativeLayout>(R.id.root_layout)
        val ribbon = mainView.findViewById<AppCompatTextView>(R.id.dev_mode_ribbon)

        // Both conditions must hold; a null openType or a false showWorkspaceBanner leaves the
        // ribbon as the layout sets it.
        if (ralrirelAppLoaderInput.openType == RalrirelAppOpenType.WORKSPACE && ralrirelAppLoaderInput.showWorkspaceBanner) {
            ribbon.visibility = View.VISIBLE // show ribbon
        }
        // If the WebView is missing, the root layout is emptied and the layout re-inflated into
        // it. If it is still null afterwards, the let below skips everything, including
        // createWebView.
        if (webViewInstance == null) {
            activityView.removeAllViews()
            layoutInflater.inflate(R.layout.fragment_ralrirel_app_loader, activityView)
            webViewInstance = mainView.findViewById(R.id.wv_ralrirel)
        }
        webViewInstance?.let { mainWebView ->
            webView = mainWebView
            // The resolved background colour goes on both the WebView and the root layout, so the
            // two match while the page loads.
            input.theme?.let {
                val resolvedTheme = ThemeUtils.currentTheme(requireContext(), it)
                resolvedTheme?.backgroundColor?.let { backgroundColor ->
                    val parsedColor = ThemeUtils.parseColor(backgroundColor)
                    mainWebView.setBackgroundColor(parsedColor)
                    activityView.setBackgroundColor(parsedColor)
                }
            }
            val loadingSpinner = mainView.findViewById<ProgressBar>(R.id.loading_spinner)
            // Below API 25 the plain spinner is shown and the machine is never read here, so the
            // host's loading view and the animated drawable are both skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                loadingSpinner.visibility = View.VISIBLE
            } else {
                val machine = this.machine
                val superApp = machine.superApp
                val loadingAnimationGenerator = superApp?.loadingAnimationGenerator
                val slug = superApp?.superAppContext?.currentRalrirelAppContext?.slug
                // All three must hold to use the host's generator. For example, a blank slug ""
                // falls through to the animated spinner even when a generator exists.
                if (loadingAnimationGenerator != null && superApp != null && !slug.isNullOrBlank()) {
                    val rootLayout: RelativeLayout = mainView.findViewById(R.id.root_layout)
                    // The generator receives the slug and the root layout and returns the view to
                    // add. It is kept in loadingView so stopLoading can remove it.
                    loadingView = loadingAnimationGenerator(slug, rootLayout)
                    rootLayout.addView(loadingView)
                } else {
                    val animatedCircle = AnimatedVectorDrawableCompat.create(
                        requireContext(),
                        R.drawable.spinner
                    )
                    loadingSpinner.indeterminateDrawable = animatedCircle
                    loadingSpinner.visibility = View.VISIBLE
                    // Restarting on each end makes the vector animation loop. stopLoading clears
                    // this callback before dropping the drawable.
                    animatedCircle?.registerAnimationCallback(
                        object : Animatable2Compat.AnimationCallback() {
                            override fun onAnimationEnd(drawable: Drawable?) {
                                animatedCircle.start()
                            }
                        }
                    )
                }
            }

            // A null cookie becomes an empty string.
            createWebView(input.bootstrapUrl, input.albCookie ?: "")
        }
    }

    /**
     * origin is only logged. Auto-focus starts only when this call is the one that makes the
     * WebView visible; a second call finds it already visible and skips it.
     */
    fun stopLoading(origin: String) {
        android.util.Log.d("RalrirelAppLoader", "stopLoading ($origin)")
        if (loadingView != null) {
            mainView.findViewById<RelativeLayout>(R.id.root_layout).removeView(loadingView)
        }
        // Returns early if the spinner is absent, leaving the WebView's visibility unchanged.
        val loadingSpinner = mainView.findViewById<ProgressBar>(R.id.loading_spinner) ?: return
        if (loadingSpinner.indeterminateDrawable is AnimatedVectorDrawableCompat) {
            (loadingSpinner.indeterminateDrawable as AnimatedVectorDrawableCompat).clearAnimationCallbacks()
        }
        // Callbacks are cleared first, so dropping the drawable does not leave the restart loop
        // attached to it.
        loadingSpinner.indeterminateDrawable = null
        loadingSpinner.visibility = View.GONE

        val webViewInstance: WebView = mainView.findViewById(R.id.wv_ralrirel)
        val wasWebViewVisible = webViewInstance.visibility == View.VISIBLE
        webViewInstance.visibility = View.VISIBLE

        if (!wasWebViewVisible) {
            android.util.Log.d("LoaderFragment", "startAutoFocus")
            startAutoFocus(webViewInstance)
        }
    }

    /**
     * currentQuery counts attempts, starting at 0; each retry passes currentQuery + 1.
     */
    fun startAutoFocus(
        webViewInstance: WebView?,
        currentQuery: Int = 0
    ) {
        // Auto-focus is skipped entirely when the machine's activity is an
        // RalrirelBottomTabViewActivity, so tab screens never get a keyboard pushed at them.
        if (machine.activity is RalrirelBottomTabViewActivity) {
            return
        }
        // Attempts 0 through 3 proceed and the fifth call, with 4, stops, so there are at most
        // four tries.
        if (currentQuery > 3) {
            android.util.Log.d("LoaderFragment", "startAutoFocus: max attempts / stopping")
            return
        }
        val fQuerySelector = "[data-startNativeFocus=true]"

        try {
            // Looked up by reflection inside the try block, so where the platform blocks the
            // hidden method the failure is logged below and auto-focus is skipped.
            val method =
                InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight")
            // When the WebView is not shown, no script runs and no retry is scheduled, so the
            // polling ends here.
            webViewInstance?.isShown?.takeIf { it }?.let {
                webViewInstance.evaluateJavascript(
                    "document.querySelector(\"$fQuerySelector\")?.getBoundingClientRect()?.top"
                ) { result ->
                    try {
                        // The script's value comes back as a JSON string. When it is "null",
                        // focusing is skipped but the retry below is still scheduled.
                        if (result != null && result != "null") {
                            val inputMethodManager =
                                context?.getSystemService(Context.INPUT_METHOD_SERVICE)
                                    ?: return@evaluateJavascript
                            if (inputMethodManager !is InputMethodManager) return@evaluateJavascript
                            // The reflected method is invoked on the manager and its result cast
                            // to Int.
                            val keyboardHeight =
                                method.invoke(inputMethodManager) as Int
                            // Returning here also skips the reschedule, which is what ends the
                            // polling once the keyboard is up.
                            if (inputMethodManager.isAcceptingText && keyboardHeight > 0) {
                                android.util.Log.d(
                                    "LoaderFragment",
                                    "startAutoFocus: keyboard is open / stopping"
                                )
                                return@evaluateJavascript
                            }
                            // After focusing, the retry is still scheduled; the next attempt stops
                            // at the keyboard check if the keyboard has opened.
                            focusElement(webViewInstance, fQuerySelector)
                        }
                        // Query again later, until the keyboard is open or attempts run out
                        val handler = Handler(Looper.getMainLooper())
                        // Retries run on the main looper one second apart, roughly at 0, 1, 2 and
                        // 3 seconds after the first attempt.
                        handler.postDelayed(
                            { startAutoFocus(webViewInstance, currentQuery + 1) },
                            1000
                        )
                    } catch (e: Exception) {
                        // An exception here also ends the polling, because it is thrown before the
                        // retry is posted.
                        android.util.Log.i(
                            "LoaderFragment",
                            "startAutoFocus.error ${e.message}"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.i(
                "LoaderFragment",
                "startAutoFocus.error ${e.message}"
            )
        }
    }

    /**
     * Steps run in this order: debugging flag, bridge check, JavaScript interface, settings,
     * client, cookies, then the load.
     */
    fun createWebView(url: String, cookie: String) {
        android.util.Log.d("recoverState", "creating webview($machineInstanceId)")
        val webViewInstance = this.webView
        val machineInstance = this.machine
        println("RalrirelMachineContext.fillWebContext (${machineInstance.instanceId})")
        val ralrirelBridge = machineInstance.superApp?.ralrirelBridge
        // setWebContentsDebuggingEnabled is static, so it applies to every WebView in the process,
        // not just this one.
        if (machine.superApp?.superAppContext?.debugMode == true) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Without a bridge, the process restart is scheduled and the page is never loaded.
        if (ralrirelBridge == null) {
            android.util.Log.e(
                "recoverState",
                "force restart by (${machineInstance.instanceId})"
            )
            ProcessPhoenix.triggerRebirth(context)
            return
        }

        webViewInstance?.let {
            // The bridge is added before loadUrl so the page scripts can see RalrirelAndroidBridge
            // from their first load.
            it.addJavascriptInterface(JsBridge(it, ralrirelBridge), "RalrirelAndroidBridge")

            it.settings.apply {
                javaScriptEnabled = true
                setSupportZoom(false)
                domStorageEnabled = true
            }
            // The client is given this fragment, the bootstrap URL and the same bridge object as
            // JsBridge.
            it.webViewClient = AppWebViewClient(this, url, ralrirelBridge)

            // Loading cookies
            CookieLoader.buildAlbCookies(url, cookie).forEach { storedCookie ->
                CookieManager.getInstance().setCookie(
                    storedCookie.domain,
                    storedCookie.toCookieString()
                )
            }
            android.util.Log.d("RalrirelAppLoaderFragment", ".bootstrapUrl = ($url)")
            it.loadUrl(url)
        }
    }

    /**
     * Stops loading, empties the root layout, then builds either the host's error view or the
     * default error layout. The whole body is inside try, so a failure is only printed and can
     * leave the screen partly built.
     */
    @SuppressLint("ResourceType")
    fun showErrorScreen() {
        try {
            this.stopLoading("showErrorScreen")

            val activityLayout = mainView.findViewById<RelativeLayout>(R.id.root_layout)
            // This removes the WebView and any loading view along with everything else under the
            // root layout.
            activityLayout.removeAllViews()
            activityLayout.background = null
            val machine = this.machine
            val superApp = machine.superApp
            val onErrorScreenRequested = superApp?.customErrorScreenGenerator
            val slug = superApp?.superAppContext?.currentRalrirelAppContext?.slug
            // Uses the same three-part test as the loading view; a blank slug falls back to the
            // default layout.
            if (onErrorScreenRequested != null && superApp != null && !slug.isNullOrBlank()) {
                // Local functions are passed to the generator as references. Each click launches
                // RetryFunctionRef or CloseFunctionRef on a new Main-dispatcher scope.
                fun onRetryClicked() {
                    kotlinx.coroutines.CoroutineScope(Dispatchers.Main).launch {
                        RetryFunctionRef(this@RalrirelAppLoaderFragment)()
                    }
                }

                fun onCancelClicked() {
                    kotlinx.coroutines.CoroutineScope(Dispatchers.Main).launch {
                        CloseFunctionRef(this@RalrirelAppLoaderFragment)()
                    }
                }
                // The flag is true when the machine's activity is a bottom-tab activity, the same
                // case in which the default layout leaves cancel unrevealed.
                val errorContext =
                    RalrirelAppErrorContext(slug, machine.activity is RalrirelBottomTabViewActivity)
                val rootLayout: RelativeLayout = mainView.findViewById(R.id.root_layout)
                rootLayout.addView(
                    onErrorScreenRequested(
                        errorContext,
                        rootLayout,
                        ::onRetryClicked,
                        ::onCancelClicked
                    )
                )
                // Returning here keeps the default error layout from being inflated on top of the
                // host's view.
                return
            }
            layoutInflater.inflate(R.layout.activity_ralrirel_app_loader_error, activityLayout)

            val retry = mainView.findViewById<Button>(R.id.retry_button)
            val cancel = mainView.findViewById<Button>(R.id.cancel_button)

            // Cancel is made visible only outside a bottom-tab activity; otherwise it keeps the
            // visibility the layout gives it.
            if (this.machine.activity !is RalrirelBottomTabViewActivity) {
                cancel.visibility = View.VISIBLE
            }

            cancel.setOnClickListener {
                CoroutineScope(Dispatchers.Main).launch { CloseFunctionRef(this@RalrirelAppLoaderFragment)() }
            }

            retry.setOnClickListener {
                CoroutineScope(Dispatchers.Main).launch { RetryFunctionRef(this@RalrirelAppLoaderFragment)() }
            }
        } catch (e: Exception) {
            println("RalrirelAppLoaderFragment.showErrorScreen.error = (${e.message})")
        }

    }

    companion object {
        var loaderCounter: Int = 0

        /**
         * Focuses the matched element through a javascript: URL, then gives the WebView view
         * focus. The keyboard is shown now, or the work is handed to a WebViewFocusListener when
         * the window lacks focus.
         */
        fun focusElement(webViewInstance: WebView?, fQuerySelector: String) {
            try {
                webViewInstance?.loadUrl(
                    "javascript:document.querySelector(\"$fQuerySelector\")?.focus();"
                )
            } catch (e: Exception) {
                android.util.Log.i(
                    "LoaderFragment",
                    "startNativeFocus.error",
                    e
                )
                // Returning here skips focusing the view whenever the script load throws.
                return
            }

            (webViewInstance ?: return).apply {
                try {
                    requestFocus()
                    // If the window lacks focus, the work is deferred to WebViewFocusListener on
                    // the view tree observer instead of asking for the keyboard at once.
                    if (!hasWindowFocus()) {
                        viewTreeObserver.addOnWindowFocusChangeListener(
                            WebViewFocusListener(webViewInstance)
                        )
                    } else {
                        showKeyboardIfFocused(webViewInstance)
                    }
                } catch (e: Exception) {
                    android.util.Log.i(
                        "LoaderFragment",
                        "startNativeFocus.error",
                        e
                    )
                }
            }
        }

        /**
         * Does nothing unless the WebView holds focus. When it does, the keyboard request is
         * posted to the view's queue rather than made inline.
         */
        fun showKeyboardIfFocused(webViewInstance: WebView) {
            if (webViewInstance.isFocused) {
                // Post the action to ensure the UI thread processes the focus change
                webViewInstance.post { showKeyboardNow(webViewInstance) }
            }
        }

        /**
         * SHOW_IMPLICIT asks for the soft keyboard as an implicit request for the given view.
         */
        fun showKeyboardNow(webViewInstance: View) {
            val imm = webViewInstance.context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(webViewInstance, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
