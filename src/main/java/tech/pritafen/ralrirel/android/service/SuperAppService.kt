/*
 * Routes calls coming from a mini app's web view to native services by method name, and returns
 * each service's result back to the caller as an untyped value. invokeMethod reads the method
 * name, turns the JSON args into the input type each handler expects using one shared Gson, and
 * hands them to a service held in a field. Every service is built once, when the class is
 * constructed, from the same SuperAppInstance; the uploader reuses the HTTP and file service
 * instances. Names routed to "dynamicMethod" go to dynamicMethod, which looks them up in the super
 * app's registry and either forwards the raw bridge message to a callback or calls the registered
 * method. Public typed wrappers, config lookups, status-bar styling and browser opening can also
 * be called directly.
 */
package tech.pritafen.ralrirel.android.service

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Window
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowCompat
import app.bridge.AppSettingsOpener
import app.bridge.AppUploader
import app.bridge.BiometricService
import app.bridge.BottomTabController
import app.bridge.ClipboardBridge
import app.bridge.DeeplinkOpener
import app.bridge.MimeTypeResolver
import app.bridge.RalrirelHttpService
import app.bridge.FileService
import app.bridge.GeolocationService
import app.bridge.InAppReviewLauncher
import app.bridge.KeyboardHelper
import app.bridge.MediaSessionController
import app.bridge.MiniAppStorage
import app.bridge.NotificationService
import app.bridge.ShareService
import app.bridge.VibrationHelper
import app.bridge.WebFlowService
import app.bridge.WebViewFocuser
import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance
import app.ralrirel.FetchEnvironmentConfig
import app.support.ConnectivityChecker
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tech.pritafen.ralrirel.android.models.OpenInput
import tech.pritafen.ralrirel.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateInput
import tech.pritafen.ralrirel.android.service.model.BottomBarChangeTabInput
import tech.pritafen.ralrirel.android.service.model.BridgeMessageInput
import tech.pritafen.ralrirel.android.service.model.CancelLocalPushInput
import tech.pritafen.ralrirel.android.service.model.ClipboardTextModel
import tech.pritafen.ralrirel.android.service.model.CloseRalrirelAppOptions
import tech.pritafen.ralrirel.android.service.model.DeeplinkInput
import tech.pritafen.ralrirel.android.service.model.DefaultItemInput
import tech.pritafen.ralrirel.android.service.model.DeleteFileInput
import tech.pritafen.ralrirel.android.service.model.DownloadInput
import tech.pritafen.ralrirel.android.service.model.RalrirelAppHttpResponseDTO
import tech.pritafen.ralrirel.android.service.model.RalrirelAppUploadInput
import tech.pritafen.ralrirel.android.service.model.EncodeInput
import tech.pritafen.ralrirel.android.service.model.FilePickerType
import tech.pritafen.ralrirel.android.service.model.GeolocationCheckInput
import tech.pritafen.ralrirel.android.service.model.GeolocationRequestInput
import tech.pritafen.ralrirel.android.service.model.GetConfigsDTO
import tech.pritafen.ralrirel.android.service.model.GetItemInput
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.LocalPushInput
import tech.pritafen.ralrirel.android.service.model.MediaSessionStartInput
import tech.pritafen.ralrirel.android.service.model.MiniAppDataDTO
import tech.pritafen.ralrirel.android.service.model.OpenBrowserInput
import tech.pritafen.ralrirel.android.service.model.OpenFileInput
import tech.pritafen.ralrirel.android.service.model.OpenFilePickerInput
import tech.pritafen.ralrirel.android.service.model.RemoveItemInput
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.ralrirel.android.service.model.SetItemInput
import tech.pritafen.ralrirel.android.service.model.ShareFileInput
import tech.pritafen.ralrirel.android.service.model.ShareInput
import tech.pritafen.ralrirel.android.service.model.SpecialReturnTypes
import tech.pritafen.ralrirel.android.service.model.SuperAppDataDTO
import tech.pritafen.ralrirel.android.service.model.WebFlowInjectJsInput
import tech.pritafen.ralrirel.android.service.model.WebFlowInput
import tech.pritafen.ralrirel.android.service.model.WebUIFocusModel
import tech.pritafen.ralrirel.android.service.open.RalrirelOpenServicesFacade
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

class SuperAppService(
    val superApp: SuperAppInstance
) {
    val systemService = AppSettingsOpener(superApp)
    /**
     * Holds the VibrationHelper object itself rather than a new instance, so every SuperAppService
     * shares it; invokeMethod passes superApp into vibrate on each call.
     */
    val hapticFeedbackService = VibrationHelper
    /**
     * Like hapticFeedbackService, this refers to the WebViewFocuser object itself; the target
     * WebView is supplied on every focusElement call, not stored.
     */
    val webUIService = WebViewFocuser
    val geolocationService = GeolocationService(superApp)
    /**
     * httpService and mimeTypeResolver are var, but ralrirelAppHttpService and fileService take
     * them in at construction. Reassigning either one later does not reach the services already
     * built from it.
     */
    var httpService = HttpService()
    val ralrirelAppHttpService = RalrirelHttpService(httpService)
    var mimeTypeResolver = MimeTypeResolver()
    val fileService = FileService(superApp, mimeTypeResolver)
    /**
     * Uses the same ralrirelAppHttpService and fileService instances as the direct http and file
     * branches, so uploads go through the same HTTP client and file handling.
     */
    val uploaderService = AppUploader(ralrirelAppHttpService, fileService)
    /**
     * Internal, so code outside the module reaches storage only through the storage* wrappers
     * below, which drop the results of setItem and removeItem.
     */
    internal val ralrirelAppStorageService = MiniAppStorage(superApp)
    val deeplinkService = DeeplinkOpener(superApp)
    internal val clipboardService = ClipboardBridge(superApp)
    val keyboardService = KeyboardHelper(superApp)
    val shareService = ShareService(superApp)
    val notificationService = NotificationService(superApp)
    val biometricService = BiometricService(superApp)
    val bottomBarService = BottomTabController(superApp)
    val mediaSessionService = MediaSessionController(superApp)
    val webFlowService = WebFlowService(superApp)
    val appReviewService = InAppReviewLauncher(superApp)
    /**
     * A getter that returns the same literal on every read; getConfigs reports it as
     * SuperAppDataDTO.version, next to the context's own ralrirelVersion.
     */
    val version: String
        get() = "3.7.0"

    /**
     * Every branch of invokeMethod parses args with this instance; getRemoteConfigs fetches a new
     * base Gson instead of using it.
     */
    private val gson = JsonUtils.getBaseGson()

    /**
     * The webView parameter is used only by uiFocusElement. Branches with no input, such as
     * getConfigs or fileList, ignore message.args. Gson parse errors and exceptions from services
     * propagate to the caller; an unknown name throws "method.not.found".
     */
    suspend fun invokeMethod(
        message: BridgeMessageInput, webView: WebView,
    ): Any? {
        // A when on a String compares with equals, so a null or unknown name matches no branch and
        // falls to else.
        val methodName = message.methodName

        return when (methodName) {
            "dynamicMethod" -> this.dynamicMethod(
                gson.fromJson(
                    message.args,
                    tech.pritafen.ralrirel.android.service.model.DynamicMethodCallParam::class.java
                ),
                message
            )

            "close" -> this.close(
                gson.fromJson(
                    message.args,
                    CloseRalrirelAppOptions::class.java
                )
            )

            "scrollDirectionChanged" -> this.scrollDirectionChanged(
                gson.fromJson(
                    message.args, ScrollDirectionChangedModel::class.java
                )
            )

            "environmentGetRemoteConfigs" -> this.getRemoteConfigs()
            "getConfigs" -> this.getConfigs()
            "isOnline" -> ConnectivityChecker.isConnected()
            "geolocationCheckPermission" -> geolocationService.checkPermissions(
                gson.fromJson(
                    message.args,
                    GeolocationCheckInput::class.java
                )
            )

            "systemOpenAppSettings" -> systemService.openAppSettings()
            "geolocationRequestPermission" -> geolocationService.requestLocation(
                gson.fromJson(
                    message.args,
                    GeolocationRequestInput::class.java
                )
            )

            "geolocationGetCurrentLocation" -> geolocationService.getCurrentLocation()

            "notificationListLocalSchedules" -> notificationService.getScheduledNotifications()
            // Like storageSetItem below: without .let the store's snapshot from the last edit would
            // come back as the answer.
            "notificationCancelLocalSchedule" -> notificationService.cancelLocalPush(
                gson.fromJson(
                    message.args,
                    CancelLocalPushInput::class.java
                )
            ).let { Unit }

            "notificationCheckSchedulePermission" -> notificationService.getSchedulePermission()
            "notificationRequestSchedulePermission" -> notificationService.requestSchedulePermission()
            "notificationCheckPermission" -> notificationService.getNotificationPermission()
            "notificationSendLocalPush" -> notificationService.sendLocalPush(
                gson.fromJson(
                    message.args,
                    LocalPushInput::class.java
                )
            ).let { Unit }

            "notificationRequestPermission" -> notificationService.requestNotificationPermission()
            "biometricsAuthenticate" -> biometricService.authenticate(
                gson.fromJson(
                    message.args,
                    BiometricAuthenticateInput::class.java
                )
            )

            "biometricsCheckStatus" -> biometricService.checkBiometricStatus()
            "appStoreRequestReview" -> appReviewService.requestReview()
            "getInitializationInfos" -> getInitializationInfos()
            "hapticFeedbackVibration" -> hapticFeedbackService.vibrate(superApp)
            "keyboardDismiss" -> keyboardService.hideKeyboard()
            "httpPut" -> ralrirelAppHttpService.put(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpPost" -> ralrirelAppHttpService.post(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpDelete" -> ralrirelAppHttpService.delete(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpGet" -> ralrirelAppHttpService.get(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpPatch" -> ralrirelAppHttpService.patch(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpOptions" -> ralrirelAppHttpService.options(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpHead" -> ralrirelAppHttpService.head(gson.fromJson(message.args, HttpCallParams::class.java))
            "bottomBarHide" -> bottomBarService.changeVisibility(false)
            "bottomBarShow" -> bottomBarService.changeVisibility(true)
            "bottomBarChangeTab" -> bottomBarService.changeTab(
                gson.fromJson(
                    message.args,
                    BottomBarChangeTabInput::class.java
                )
            )

            "notifyBifrostLoad" -> {
                // When no loader fragment is held, the safe call skips stopLoading and the branch
                // yields null.
                superApp.runtimeHolder.loaderFragment?.stopLoading("notifyBifrostLoad")
            }

            "httpUpload" -> uploaderService.upload(
                gson.fromJson(message.args, RalrirelAppUploadInput::class.java),
                gson.fromJson(message.args, HttpCallParams::class.java)
            )

            "clipboardGetText" -> clipboardService.getText()
            "clipboardSetText" -> clipboardService.setText(
                gson.fromJson(
                    message.args,
                    ClipboardTextModel::class.java
                )
            )

            "shareLink" -> this.shareService.share(
                gson.fromJson(
                    message.args,
                    ShareInput::class.java
                )
            )

            "shareText" -> this.shareService.share(
                gson.fromJson(
                    message.args,
                    ShareInput::class.java
                )
            )

            "canOpenDeeplink" -> deeplinkService.canOpenDeeplink(
                gson.fromJson(
                    message.args,
                    DeeplinkInput::class.java
                )
            )

            "openDeeplink" -> deeplinkService.openDeeplink(
                gson.fromJson(
                    message.args,
                    DeeplinkInput::class.java
                )
            )

            // setItem and removeItem end in a suspended DataStore edit whose result (the whole store,
            // every app's keys) would come back as theirs; the app gets no value.
            "storageSetItem" -> ralrirelAppStorageService.setItem(
                gson.fromJson(
                    message.args,
                    SetItemInput::class.java
                )
            ).let { Unit }

            "storageGetItem" -> ralrirelAppStorageService.getItem(
                gson.fromJson(
                    message.args,
                    GetItemInput::class.java
                )
            )

            "storageRemoveItem" -> ralrirelAppStorageService.removeItem(
                gson.fromJson(
                    message.args,
                    RemoveItemInput::class.java
                )
            ).let { Unit }

            "storageKeys" -> ralrirelAppStorageService.getKeys(
                gson.fromJson(
                    message.args,
                    DefaultItemInput::class.java
                )
            )

            "storageClear" -> ralrirelAppStorageService.clearAll(
                gson.fromJson(
                    message.args,
                    DefaultItemInput::class.java
                )
            )

            "filePickerOpen" -> fileService.pickDocuments(
                gson.fromJson(message.args, OpenFilePickerInput::class.java)
            )

            "fileImagePickerOpen" -> fileService.pickFiles(
                gson.fromJson(message.args, OpenFilePickerInput::class.java),
                FilePickerType.IMAGE
            )

            "fileEncode" -> fileService.encode(gson.fromJson(message.args, EncodeInput::class.java))
            "fileDelete" -> fileService.deleteFile(gson.fromJson(message.args, DeleteFileInput::class.java))
            "fileDownload" -> fileService.downloadFile(gson.fromJson(message.args, DownloadInput::class.java))
            "fileList" -> fileService.listFiles()
            "fileOpen" -> fileService.openFile(gson.fromJson(message.args, OpenFileInput::class.java))
            "fileShare" -> fileService.shareFile(
                gson.fromJson(
                    message.args,
                    ShareFileInput::class.java
                )
            )

            "openRalrirelApp" -> superApp.ralrirelAppStack
                .openApp(gson.fromJson(message.args, OpenInput::class.java))

            "reloadRalrirelApp" -> superApp.ralrirelAppStack.restartApp()
            "uiFocusElement" -> webUIService.focusElement(
                gson.fromJson(message.args, WebUIFocusModel::class.java),
                webView
            )

            "webFlowStart" -> webFlowService.startWebFlow(
                gson.fromJson(
                    message.args,
                    WebFlowInput::class.java
                )
            )

            "webFlowInjectJs" -> WebFlowService.injectJs(
                gson.fromJson(
                    message.args,
                    WebFlowInjectJsInput::class.java
                )
            )

            "webFlowDisableDataPersistence" -> WebFlowService.disableDataPersistence()
            "setStatusBarTextWhite" -> setStatusBarTextWhite()
            "setStatusBarTextBlack" -> setStatusBarTextBlack()
            "mediaSessionPlay" -> mediaSessionService.play()
            "mediaSessionPause" -> mediaSessionService.pause()
            "mediaSessionStop" -> mediaSessionService.stop()
            "mediaSessionStart" -> mediaSessionService.start(
                gson.fromJson(
                    message.args,
                    MediaSessionStartInput::class.java
                )
            )
            "openBrowser" -> openBrowser(gson.fromJson(message.args, OpenBrowserInput::class.java))

            else -> {
                // The name is printed to standard output before the throw; the caller sees only
                // the exception message.
                println("METHOD_NOT_FOUND = ${methodName}")
                throw Exception("method.not.found")
            }
        }
    }

    /**
     * Calls executeRequest with an explicit HttpMethod, whereas the httpGet branch of invokeMethod
     * calls get(); httpPost and httpDelete follow the same pattern.
     */
    suspend fun httpGet(args: HttpCallParams): RalrirelAppHttpResponseDTO? {
        return ralrirelAppHttpService.executeRequest(HttpMethod.GET, args)
    }

    suspend fun httpPost(args: HttpCallParams): RalrirelAppHttpResponseDTO? {
        return ralrirelAppHttpService.executeRequest(HttpMethod.POST, args)
    }

    suspend fun httpDelete(args: HttpCallParams): RalrirelAppHttpResponseDTO? {
        return ralrirelAppHttpService.executeRequest(HttpMethod.DELETE, args)
    }

    /**
     * The declared Unit return drops whatever setItem produces, as the .let { Unit } in the
     * dispatcher does.
     */
    suspend fun storageSetItem(args: SetItemInput) {
        ralrirelAppStorageService.setItem(args)
    }

    suspend fun storageGetItem(args: GetItemInput): String? {
        return ralrirelAppStorageService.getItem(args)
    }

    suspend fun storageRemoveItem(args: RemoveItemInput) {
        ralrirelAppStorageService.removeItem(args)
    }

    /**
     * Without an argument a new DefaultItemInput() is built, so Kotlin callers can list keys with
     * no input.
     */
    suspend fun storageKeys(args: DefaultItemInput = DefaultItemInput()): Array<String>? {
        return ralrirelAppStorageService.getKeys(args)
    }

    suspend fun storageClear(args: DefaultItemInput = DefaultItemInput()) {
        ralrirelAppStorageService.clearAll(args)
    }

    /**
     * Returns null, without throwing, in two cases: no super app context (logged as a warning) or
     * no current mini app context (not logged). Otherwise it returns initParams as stored.
     */
    suspend fun getInitializationInfos(): JsonElement? {
        val ralrirelContext = superApp.superAppContext ?: run {
            Log.w("SuperAppService", "getInitializationInfos.superApp.ralrirelContext.undefined")
            return null
        }

        return ralrirelContext.currentRalrirelAppContext?.initParams
    }

    /**
     * Unlike getInitializationInfos, a missing super app context throws "context.undefined" here
     * instead of returning null.
     */
    suspend fun getConfigs(): GetConfigsDTO {
        val ralrirelContext = superApp.superAppContext ?: run {
            throw Exception("context.undefined")
        }

        // FetchEnvironmentConfig runs on the IO dispatcher so the calling coroutine's thread is
        // not blocked. The false argument is passed the same way in getRemoteConfigs.
        val envConfig = withContext(Dispatchers.IO) {
            FetchEnvironmentConfig(superApp, false).fetch()
        }

        // Missing values become empty strings. For example, no current mini app context together
        // with a fetch that returns null gives slug "" and env "", while safeAreaInsets and
        // ralrirelVersion come straight from the context.
        return GetConfigsDTO(
            MiniAppDataDTO(
                slug = ralrirelContext.currentRalrirelAppContext?.slug ?: "",
            ),
            SuperAppDataDTO(
                env = envConfig?.environment ?: "",
                safeAreaInsets = ralrirelContext.safeAreaInsets,
                version = version,
                ralrirelVersion = ralrirelContext.version
            ),
        )
    }

    /**
     * Throws a different message than getConfigs when the context is missing. The environment
     * config is fetched again on every call rather than cached.
     */
    suspend fun getRemoteConfigs(): JsonObject {
        if (this.superApp.superAppContext == null) {
            throw Exception("ralrirelMachine.not.configured")
        }

        var remoteConfigs = withContext(Dispatchers.IO) {
            FetchEnvironmentConfig(this@SuperAppService.superApp, false).fetch()
        }

        // config is turned into a string and parsed as a JSON object, so text that is not a JSON
        // object makes Gson throw. A null config gives an empty JsonObject instead.
        val jsonString = remoteConfigs?.config
        return if (jsonString != null) JsonUtils.getBaseGson().fromJson(
            jsonString.toString(), JsonObject::class.java
        )
        else JsonObject()
    }

    /**
     * With no options, null is passed through to closeApp.
     */
    suspend fun close(options: CloseRalrirelAppOptions? = null) {
        superApp.ralrirelAppStack.closeApp(options)
    }

    /**
     * Only a RalrirelBottomTabViewActivity has a menu to tell. A null activity also fails the is
     * check, so the method returns quietly, and any null link in the activityInput chain skips the
     * call.
     */
    fun scrollDirectionChanged(infos: ScrollDirectionChangedModel) {
        val activity = StateRecovery.getOrCreateContext(superApp.instanceId).activity
        if (activity !is RalrirelBottomTabViewActivity) return
        if (infos.direction == null) return
        activity.activityInput?.layout?.menuFragment?.scrollDirectionChanged(infos)
    }

    suspend fun dynamicMethod(
        params: tech.pritafen.ralrirel.android.service.model.DynamicMethodCallParam,
        messageInput: BridgeMessageInput
    ): Any? {
        // Both missing fields throw the same message, so the caller cannot tell which one was
        // absent.
        val namespace = params.namespace ?: throw Exception("namespace.or.methodName.missing")
        val methodName = params.methodName ?: throw Exception("namespace.or.methodName.missing")
        val dynamicMethodRegistry = superApp.dynamicMethodRegistry
        // The registry key comes from key(namespace, methodName), so a lookup misses when
        // either part differs. A miss leaves rawMethod null, which is not RAW, so the call falls
        // through to the regular invocation path below.
        val rawMethod = dynamicMethodRegistry.methods[dynamicMethodRegistry.key(namespace, methodName)]
        // Registered RAW methods skip argument parsing and activity lookup. doNotAnswer is
        // returned whether or not the message reached the callback, which needs both a current
        // mini app context and a registered callback.
        if (rawMethod?.type == tech.pritafen.ralrirel.android.service.model.MethodType.RAW) {
            val ralrirelAppContext =
                this.superApp.superAppContext?.currentRalrirelAppContext
            if (ralrirelAppContext != null) {
                val callback = dynamicMethodRegistry.callback
                if (callback != null) {
                    // promiseId travels with the message so whoever receives it on the callback
                    // channel can reply to the same pending bridge call; the raw bridge text is
                    // passed unparsed.
                    val messageToChannel =
                        DynamicMethodAddressableMessage(
                            messageInput.promiseId,
                            ralrirelAppContext.slug,
                            messageInput.rawMessageFromBridge,
                            superApp.instanceId
                        )
                    callback.invoke(messageToChannel)
                }
            }

            // RAW methods answer through the callback channel, not through the bridge promise
            return SpecialReturnTypes.doNotAnswer
        }

        // A Gson JsonElement is copied into an org.json JSONObject through its string form.
        // asJsonObject throws if args is not an object (for example an array or a number); absent
        // args give an empty JSONObject.
        val input = if (params.args != null)
            JSONObject(params.args!!.asJsonObject.toString())
        else JSONObject()
        // The activity is read before the context check, but only used after it. So with no
        // current mini app context the method returns null even when the activity is missing, and
        // it throws only when the context exists and the activity is null.
        val activity = StateRecovery.getOrCreateContext(superApp.instanceId).activity
        val currentRalrirelAppContext =
            this.superApp.superAppContext?.currentRalrirelAppContext
                ?: return null
        if (activity == null) {
            throw Exception("invalid.internal.state:currentRalrirelAppContext")
        }
        // An absent slug becomes "" in the flat slug field, while RalrirelAppExecutingMethod receives
        // the raw nullable slug and version.
        val slug = currentRalrirelAppContext.slug ?: ""
        // Everything a registered method receives is bundled here: the parsed input, the slug, the
        // activity, an open-services facade for this super app, and the identity of the calling
        // mini app.
        return dynamicMethodRegistry.invokeMethod(
            namespace, methodName,
            tech.pritafen.ralrirel.android.publicModels.SharedMethodParams(
                input,
                slug,
                activity,
                RalrirelOpenServicesFacade.make(superApp),
                tech.pritafen.ralrirel.android.publicModels.RalrirelAppExecutingMethod(
                    currentRalrirelAppContext.slug,
                    currentRalrirelAppContext.version,
                ),
            )
        )
    }

    /**
     * Setting isAppearanceLightStatusBars to false asks for light status-bar content, meaning
     * white text and icons. With no activity or window the call does nothing; no step here
     * suspends.
     */
    suspend fun setStatusBarTextWhite() {
        val activity = StateRecovery.getOrCreateContext(superApp.instanceId)
            .activity
        val window: Window? = activity?.window
        if (window == null) return
        WindowCompat.getInsetsController(
            window,
            window.decorView,
        ).isAppearanceLightStatusBars = false
    }

    /**
     * The opposite of setStatusBarTextWhite: true asks for dark status-bar content, with the same
     * silent return when no window is available.
     */
    suspend fun setStatusBarTextBlack() {
        val activity = StateRecovery.getOrCreateContext(superApp.instanceId)
            .activity
        val window: Window? = activity?.window
        if (window == null) return

        WindowCompat.getInsetsController(
            window,
            window.decorView,
        ).isAppearanceLightStatusBars = true
    }

    suspend fun openBrowser(args: OpenBrowserInput) {
        val url = args.url ?: throw Exception("required.url")
        if (!url.startsWith("https://")) {
            throw Exception("required.https")
        }

        val activity = StateRecovery.getOrCreateContext(superApp.instanceId)
            .activity ?: throw Exception("android.ui.context.not.found")

        val browserIntent: Intent

        // inApp of null or false opens the URL through an ACTION_VIEW intent, which goes to
        // whichever app handles it; startActivity throws if none can. Only an explicit true opens
        // a Custom Tab tied to the current activity.
        if (args.inApp != true) {
            browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(browserIntent)
        } else {
            // The default builder is used, so the tab gets no custom toolbar color or other
            // options.
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        }
    }

}
