/*
 * Carries bridge calls from a web view to the service and writes each outcome back into the page
 * as injected JavaScript. A call is logged in debug mode and then run in a coroutine on the main
 * dispatcher. There the service's result resolves the page promise with the same id, or an
 * exception rejects it. Resolve, reject, navigation and listener notifications each build a script
 * and pass it to injectJs. That method targets the given view, or else the last view that sent a
 * call, which is held weakly.
 */
package app.bridge

import android.util.Log
import android.webkit.WebView
import androidx.core.view.ViewCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import tech.pritafen.ralrirel.android.service.SuperAppService
import tech.pritafen.ralrirel.android.service.model.BridgeMessageInput
import tech.pritafen.ralrirel.android.service.model.BridgeMessageOutput
import tech.pritafen.ralrirel.android.service.model.SpecialReturnTypes
import tech.pritafen.ralrirel.android.service.model.SuperAppServiceError
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.ralrirel.android.utils.JsonUtils

// Passes bridge messages from the web view to the service and answers the page's promises
class MessageProcessor(private val service: SuperAppService) {

    private val gson: Gson = JsonUtils.getBaseGson()
    /**
     * Rejection payloads are written with this instance, so only fields carrying Gson's Expose
     * annotation reach the page.
     */
    private val exposeGson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    /**
     * Weak, so the processor does not keep a destroyed view alive. It starts empty, so injections
     * that rely on the default view before the first call are logged and dropped.
     */
    internal var webViewRef: WeakReference<WebView?> = WeakReference(null)

    fun notifyListenerKey(key: AppListenerCommonKeys) {
        // A null value is serialized by Gson as the text null, so the page receives notify("KEY",
        // null).
        notifyAppListener(key.name, null)
    }

    fun getWebViewRef(): WeakReference<WebView?> {
        return webViewRef
    }

    fun processRalrirelMessage(messageIn: BridgeMessageInput, webView: WebView) {
        try {
            if (service.superApp.superAppContext?.debugMode ?: false)
                Log.d("MessageProcessor", "RalrirelAppMessageProcessor.processRalrirelAppMessage $messageIn")

            // Each call gets a new scope. The surrounding try only catches failures in launching,
            // so errors inside the call are handled by invokeMessageMethod itself.
            CoroutineScope(Dispatchers.Main).launch {
                invokeMessageMethod(messageIn, webView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            rejectPromise(messageIn.promiseId, e.message, webView)
        }
    }

    suspend fun invokeMessageMethod(messageIn: BridgeMessageInput, view: WebView) {
        // Remembers the latest calling view so listener notifications go to it; this call's answer
        // goes to the view that made it, even when another view called in the meantime.
        webViewRef = WeakReference(view)
        try {
            val result = service.invokeMethod(messageIn, view)
            // For this result nothing is sent, and this method leaves the page promise pending.
            if (result == SpecialReturnTypes.doNotAnswer) return

            resolvePromise(messageIn.promiseId, result, view)
        } catch (e: SuperAppServiceError) {
            // Service errors reject with their details object rather than a message string.
            rejectPromise(messageIn.promiseId, e.details, view)
        } catch (e: InvocationTargetException) {
            Log.e("MessageProcessor", "error invoking method ${messageIn.methodName}")
            e.targetException.printStackTrace()
            // Reflection wraps the called method's exception, so the reason is taken from its
            // cause.
            rejectPromise(messageIn.promiseId, e.cause?.message, view)
        } catch (e: JsonParseException) {
            Log.e("MessageProcessor", "error invoking method ${messageIn.methodName} PARSE ERROR")
            // Parse errors reject with a fixed key instead of the parser's message.
            rejectPromise(messageIn.promiseId, "Ralrirel.MessageProcessor.parse.error", view)
        } catch (e: Exception) {
            Log.e("MessageProcessor", "error invoking method ${messageIn.methodName}", e)
            rejectPromise(messageIn.promiseId, e.message, view)
        }
    }

    fun settlePromise(promiseId: String, res: String, resolve: Boolean) {
        val promiseToExecute = if (resolve) "resolvePromise" else "rejectPromise"
        // res is inserted as raw text, so callers must pass valid JSON or a JS literal; promiseId
        // is quoted but not escaped.
        val promiseArg = """
            {
                "methodName": "${promiseToExecute}.rawValue",
                "promiseId": "$promiseId",
                "res": $res
            }
        """
        val js = """
            try {
                window.RALRIREL.connector.$promiseToExecute($promiseArg);
            } catch(e) {
                console.debug('Error SuperApp.$promiseToExecute${'$'}({methodName: $promiseToExecute${'$'}, promiseId: $promiseId, res: {/*...*/}})');
                console.debug(e.message);
            }
        """
        // Sent to the last calling view, not to a chosen one.
        injectJs(js)
    }

    fun resolvePromise(promiseId: String, result: Any?, view: WebView? = webViewRef.get()) {
        // The output object is serialized with the base Gson and embedded directly as a JS object
        // literal argument.
        val js = """
            try {
                window.RALRIREL.connector.resolvePromise(${gson.toJson(
                    BridgeMessageOutput(
                        methodName = "resolvePromise",
                        promiseId = promiseId,
                        res = result
                    )
                )});
            } catch(e) {
                console.debug('Error SuperApp.resolvePromise({methodName: resolvePromise, promiseId: \(promiseId), res: {/*...*/}})');
                console.debug(e.message);
            }
        """
        injectJs(js, view)
    }

    fun rejectPromise(promiseId: String, reason: Any?, view: WebView? = webViewRef.get()) {
        // The reason is serialized with exposeGson, unlike resolvePromise.
        val js = """
            try {
                window.RALRIREL.connector.rejectPromise(${exposeGson.toJson(BridgeMessageOutput(methodName = "rejectPromise", promiseId = promiseId, res = reason))});
            } catch(e) {
                console.debug('Error SuperApp.rejectPromise({methodName: rejectPromise, promiseId: \(promiseId), res: {/*...*/}})');
                console.debug(e.message);
            }
        """
        injectJs(js, view)
    }

    fun navigateBack() {
        // Falls back to posting a close message when the RALRIREL object is not loaded in the page.
        val js = """
            try {
                if(window.RALRIREL){
                    window.RALRIREL.navigation.back()
                } else {
                    if (window.RalrirelAndroidBridge) {
                        window.RalrirelAndroidBridge.postMessage(JSON.stringify( { "methodName": "close", "promiseId": "", "args": {} }))
                    }
                }               
            } catch(e) {
                console.debug('Error RALRIREL.navigation.back()');
                console.debug(e.message);
            }
        """
        // Runs in the last calling view.
        injectJs(js)
    }

    fun notifyAppListener(key: String, value: Any?) {
        // For example, a map with a=1 becomes notify("KEY", {"a":1}); the key is placed inside
        // double quotes without escaping.
        val arg = gson.toJson(value)
        Log.d("notifyAppListenerPool", "($key) (${service.superApp.superAppContext?.currentRalrirelAppContext})")
        val js = """
            try {
                window.RALRIREL.connector.getListenerPool()?.notify("$key", $arg);
            } catch(e) {
                console.debug('Error getListenerPool().notify($key, ...)');
                console.debug(e.message);
            }
        """
        injectJs(js)
    }

    fun injectJs(code: String, view: WebView? = webViewRef.get()) {
        if (view == null)
            // The method still builds the script below but runs nothing when the view is null.
            Log.e("MessageProcessor", "webViewInstance is null, injectJS will be ignored \n $code")

        // Script errors are caught inside the page; the script ends with a defined value
        val js = """
            try {
               $code
            } catch(e) {
                console.debug("injectJS error: ", e);
            }
            true;
        """

        if (view != null) {
            // A view with no handler or not attached to a window cannot run scripts, so the code
            // is dropped after logging.
            if (view.handler == null || !ViewCompat.isAttachedToWindow(view)) {
                Log.e("MessageProcessor", "webViewInstance (${view.hashCode()}) is already destroyed or not available yet, injectJS will be ignored \n $code")
                return
            }

            // The callback is null, so the script's result is ignored.
            view.evaluateJavascript(js, null)
        }
    }
}
