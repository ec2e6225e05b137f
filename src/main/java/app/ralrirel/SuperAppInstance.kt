/*
 * Configures one machine instance and then runs apps on it. configure checks its input, builds the
 * SuperAppContext, and sets up certificate pinning and the cache. A non-loader instance then also
 * completes configureDeferred and prefetches resources. Every run path goes through
 * runRalrirelApp, which uses isRunning to stop a second run, loads the player input, checks its
 * uri and resets the app stack. From that result, openRalrirelAppInPlayer starts a player activity
 * or a bottom-tab machine, and runInFrame builds a loader fragment. Per-instance runtime state
 * lives in StateRecovery under instanceId, and freePlayerResources ends a run and notifies
 * closeListeners.
 */
package app.ralrirel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.RelativeLayout
import app.bridge.CertificatePinningSetup
import app.bridge.CacheService
import app.bridge.DynamicMethodRegistry
import app.bridge.RalrirelAppOnStack
import app.bridge.EnvironmentConfig
import app.bridge.RalrirelAppLoader
import app.bridge.AppNavigator
import app.bridge.BottomTabSetup
import app.bridge.MessageProcessor
import app.bridge.PlaceholderConfig
import app.bridge.PreferencesStore
import app.ralrirel.FetchEnvironmentConfig
import app.ralrirel.PrefetchResourcesLambda
import app.support.ConnectivityChecker
import app.loader.BasePlayerActivity
import app.loader.RalrirelAppLoaderInput
import app.loader.AppLoaderFragments
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.models.RalrirelAppPlayerInput
import tech.pritafen.ralrirel.android.models.InternalRunInput
import tech.pritafen.ralrirel.android.models.SuperAppContext
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.publicModels.RunInFrameOutput
import tech.pritafen.ralrirel.android.publicModels.Theme
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig
import tech.pritafen.ralrirel.android.service.SuperAppService
import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity
import java.util.UUID

/**
 * configure must complete before any run method, because runRalrirelApp and spawnMachine both fail
 * while superAppContext is null.
 */
class SuperAppInstance {
    /**
     * A random id that keys this instance's StateRecovery entry. It travels to player screens as
     * RALRIREL_MACHINE_INSTANCE_ID so they can reach the same context.
     */
    var instanceId: String = UUID.randomUUID().toString()

    var superAppContext: SuperAppContext? = null
    /**
     * Set to true by runRalrirelApp and cleared on run failure or in freePlayerResources. While it
     * is true, both configure and a second run throw.
     */
    var isRunning = false
    /**
     * Set to true only on machines built by spawnMachine. freePlayerResources then removes the
     * whole StateRecovery context instead of only detaching the activity and fragment.
     */
    var keepPlayerAlive = false
    val superAppService: SuperAppService = SuperAppService(this)
    val ralrirelBridge = MessageProcessor(superAppService)
    val environmentProvider = EnvironmentConfig()
    val dynamicMethodRegistry = DynamicMethodRegistry(this)
    val appLauncher = RalrirelAppLoader(this)
    /**
     * Stays null when the environment name is "local", so every use goes through a safe call.
     */
    var cacheManager: CacheService? = null
        private set
    internal val certificatePinningManager = CertificatePinningSetup()
    val ralrirelAppStack = AppNavigator(this)
    val machineProvider = PlaceholderConfig()
    init {
        // Stores this instance in the StateRecovery entry for its id; runtimeHolder reads that
        // same entry later.
        StateRecovery.getOrCreateContext(instanceId).superApp = this
    }

    /**
     * Looked up on every access rather than cached, so it reflects whatever StateRecovery holds
     * for instanceId at that moment.
     */
    val runtimeHolder: MachineContext get() = StateRecovery.getOrCreateContext(instanceId)
    var loadingAnimationGenerator: ((String, RelativeLayout) -> View)? = null
    var customErrorScreenGenerator: ((RalrirelAppErrorContext, RelativeLayout, () -> Unit, () -> Unit) -> View)? = null
    val closeListeners = arrayListOf<(instanceId: String) -> Unit>()
    val deviceShakeListeners = arrayListOf<(Context) -> Unit>()
    /**
     * Completed with true only by configure on a non-loader instance. Machines configured with
     * isLoader true leave it pending.
     */
    val configureDeferred = CompletableDeferred<Boolean>()

    /**
     * isLoader is true only for machines built by spawnMachine. Such machines disable cache sync
     * and skip both configureDeferred and prefetching.
     */
    suspend fun configure(data: ConfigureInput, isLoader: Boolean = false) {
        if (isRunning) {
            throw Exception("SuperAppErrors.unableToConfigureWhileRunningRalrirelApps")
        }

        /** VALIDATE ENVIRONMENT KEY [START] */
        if (data.environmentKey.isBlank()) {
            throw Exception("Ralrirel.environmentKey.missing")
        }
        /** VALIDATE ENVIRONMENT KEY [END] */

        /** INIT CONTEXT [START] */
        runtimeHolder.apply {
            // Only the first configure fills appId and androidContext, so later calls keep the
            // first Android context.
            if (this.appId == null) {
                appId = data.context.packageName
                androidContext = data.context
            }
        }
        /** INIT CONTEXT [END] */

        ConnectivityChecker.register(context = data.context)

        /** INIT PREFERENCES STORE [START] */
        PreferencesStore.init(data.context)
        /** INIT PREFERENCES STORE [END] */

        /** INIT SYSTEM [START] */
        superAppContext = SuperAppContext(
            version = data.version,
            environmentKey = data.environmentKey,
            theme = data.theme ?: defaultTheme,
            debugMode = data.debugMode,
            bundleId = data.context.packageName,
            alternativeInfrastructure = data.alternativeInfrastructure,
            maxConfigureTimeout = data.maxConfigureTimeout,
            showWorkspaceBanner = data.showWorkspaceBanner
        )
        /** INIT SYSTEM [END] */

        /** INIT CERTIFICATE PINNING HANDLE [START] */
        if (data.certificatePinningConfig != null) {
            certificatePinningManager.configure(
                this,
                data.certificatePinningConfig,
            )
        }
        /** INIT CERTIFICATE PINNING HANDLE [END] */

        /** INIT CACHE MANAGER [START] */
        if (environmentProvider.environment.envName != "local") {
            CacheService.init(data.context)
            this.cacheManager = CacheService.instance
        }
        /** INIT CACHE MANAGER [END] */

        // Pre fetch Resources
        if (isLoader) {
            // Spawned machines neither sync the cache nor prefetch resources
            this.cacheManager?.syncEnabled = false
        } else {
            configureDeferred.complete(true)
            prefetchResources(context = data.context, shouldPrefetch = data.prefetchResources)
        }
    }

    suspend fun spawnMachine(): RalrirelMachine {
        val context = runtimeHolder
        // Fails unless this instance was configured, because the child copies its version, key,
        // theme and other settings from this context.
        val superAppContext = this.superAppContext ?: throw Exception(
            "RalrirelMachineErrors.invalidState"
        )
        return RalrirelMachine().also { newInstance ->
            newInstance.superApp.keepPlayerAlive = true
            newInstance.superApp.loadingAnimationGenerator = this.loadingAnimationGenerator
            newInstance.superApp.customErrorScreenGenerator = this.customErrorScreenGenerator
            // CONFIGURE MACHINE
            newInstance.superApp.configure(
                ConfigureInput(
                    context = context.getAndroidContext(),
                    version = superAppContext.version,
                    environmentKey = superAppContext.environmentKey,
                    debugMode = superAppContext.debugMode,
                    alternativeInfrastructure = superAppContext.alternativeInfrastructure,
                    maxConfigureTimeout = superAppContext.maxConfigureTimeout,
                    theme = superAppContext.theme,
                ), true
            )
            // LINK ENVIRONMENT
            newInstance.superApp.superAppContext?.multiWorkspaceContext = superAppContext.multiWorkspaceContext.copy()
            // Assigned after configure because configure replaces superAppContext with a new
            // object, which would discard these values if they were set earlier.
            newInstance.superApp.superAppContext?.forceLanguage = superAppContext.forceLanguage
            // Shake listeners are copied into the new machine's list.
            newInstance.superApp.deviceShakeListeners.addAll(this.deviceShakeListeners)
            // COPY FROM ORIGINAL INSTANCE
            dynamicMethodRegistry.copyTo(newInstance.superApp.dynamicMethodRegistry)
            // CONFIGURE CERTIFICATE PINNING ON NEW INSTANCE
            certificatePinningManager.copyConfigTo(newInstance.superApp)
        }
    }

    suspend fun openRalrirelAppInPlayer(data: InternalRunInput) {
        val inputForPlayer = runRalrirelApp(
            data = data,
        )
        // runRalrirelApp has already set isRunning and reset the stack, so only the activity
        // launch still needs guarding here.
        try {
            openPlayerActivity(
                context = data.context,
                input = inputForPlayer,
                intentFlags = data.intentFlags
            )
        } catch (e: Exception) {
            // runRalrirelApp resets the flag on its own failures (a refused second run keeps the
            // running app's flag); this catch covers a failure while starting the player activity.
            isRunning = false
            // Rethrown after the flag is cleared, so the caller still sees the original failure.
            throw e
        }
    }

    /**
     * Intended for a frame that is already showing an app. If no loader fragment is attached, the
     * input is loaded and the current app context is updated, but nothing is displayed.
     */
    suspend fun openRalrirelAppOnCurrentNativeView(input: InternalRunInput) {
        println("Ralrirel.superApp.openRalrirelAppOnCurrentNativeView = $input")
        // Unlike runRalrirelApp, this path neither checks nor sets isRunning and does not reset the
        // app stack.
        val inputForPlayer: RalrirelAppPlayerInput = appLauncher.loadInput(input = input)
        // The same uri check as in runRalrirelApp, applied before any state is changed.
        if (URLUtil.isValidUrl(inputForPlayer.uri).not()) {
            throw Exception("SuperAppErrors.invalidResourceToOpen")
        }
        // Set before binding, so the current app context changes even if no fragment is attached.
        superAppContext?.currentRalrirelAppContext = inputForPlayer.ralrirelAppContext
        // Only an already attached frame receives the new app
        runtimeHolder.loaderFragment?.bindInput(
            RalrirelAppLoaderInput(
                bootstrapUrl = inputForPlayer.uri,
                albCookie = inputForPlayer.albCookie,
                theme = inputForPlayer.theme,
                openType = inputForPlayer.openType,
                RALRIREL_MACHINE_INSTANCE_ID = instanceId,
                ralrirelAppContext = inputForPlayer.ralrirelAppContext,
            )
        )
    }

    /**
     * Finishes the attached activity, if any, and then always frees player resources, so
     * closeListeners run even when no activity is attached.
     */
    fun closeNativeView() {
        val context = StateRecovery.getOrCreateContext(instanceId)
        println("RalrirelMachineContext.closeNativeView (${context.instanceId})")
        context.activity?.let { activity ->
            try {
                if (activity is BasePlayerActivity) {
                    // Called on a BasePlayerActivity before finishing it, marking its next resume
                    // to be suppressed.
                    activity.suppressNextResume()
                }
                activity.finish()
            } catch (e: Exception) {
                // A failure to finish is only logged, so freePlayerResources still runs
                // afterwards.
                println("Ralrirel.failToClosePlayerActivity ${e.message}")
            }
        }
        freePlayerResources()
    }

    /**
     * Stops the media session, releases the runtime context, clears isRunning and calls every
     * close listener with instanceId. The media stop and each listener are wrapped separately, so
     * one failure does not block the rest.
     */
    fun freePlayerResources() {
        println("RalrirelMachineContext.erase.currentPlayerActivity (${instanceId})")
        try {
            superAppService.mediaSessionService.stop()
        } catch (e: Exception) {
            Log.e("freePlayerResources", "mediaSessionService.stop.error", e)
        }
        // Spawned machines drop their whole context; the main instance only detaches the player
        if (this.keepPlayerAlive) {
            // On a spawned machine the entry is removed entirely; any later runtimeHolder access
            // looks it up again by the same id.
            StateRecovery.removeContext(instanceId)
        } else {
            val context = runtimeHolder
            // The main instance keeps its context, including appId and androidContext, and drops
            // only the activity and loader fragment.
            context.attachActivity(null)
            context.loaderFragment = null
        }
        isRunning = false
        closeListeners.forEach {
            try {
                // Each listener receives this instance's id, which lets one listener serve several
                // machines.
                it.invoke(instanceId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    suspend fun prefetchResources(context: Context, shouldPrefetch: Boolean) {
        // Runs at most once per process. After any instance has prefetched, later calls return
        // immediately, even with shouldPrefetch true.
        if (shouldPrefetch.not() || resourcesPrefetched) {
            return
        }

        // call fetch config
        // await response fetch config
        val fetchConfigs: ConfigureRalrirelEnvironmentResponse? = withContext(Dispatchers.IO) {
            FetchEnvironmentConfig(
                superApp = this@SuperAppInstance,
                forceRefresh = false,
            ).fetch()
        }

        // Set once the fetch returns, including with a null response, so no retry happens in this
        // process. If the fetch throws, the flag stays false.
        resourcesPrefetched = true

        // call pre fetch
        println("Ralrirel.prefetchResources.start")
        // Launched in a new main-thread scope and not awaited, so configure returns before the
        // prefetch finishes, and failures inside it do not reach the caller.
        CoroutineScope(Dispatchers.Main).launch {
            PrefetchResourcesLambda(context = context, response = fetchConfigs).run()
        }
    }

    /**
     * Returns a loader fragment for the caller to place, instead of starting an activity. It
     * attaches data.context as the runtime activity.
     */
    suspend fun runInFrame(data: InternalRunInput): RunInFrameOutput {
        val inputForPlayer = runRalrirelApp(
            data = data,
        )
        try {
            val json = JsonUtils.getBaseGson().toJson(
                RalrirelAppLoaderInput(
                    bootstrapUrl = inputForPlayer.uri,
                    albCookie = inputForPlayer.albCookie,
                    theme = inputForPlayer.theme,
                    RALRIREL_MACHINE_INSTANCE_ID = instanceId,
                    ralrirelAppContext = inputForPlayer.ralrirelAppContext,
                )
            )
            val instance = AppLoaderFragments.newLoaderFragment(json)
            runtimeHolder.apply {
                // Throws if data.context is not an Activity. The catch below then clears
                // isRunning, matching the other run paths.
                attachActivity(activity = data.context as Activity)
            }
            return RunInFrameOutput(
                fragment = instance,
            )
        } catch (e: Exception) {
            isRunning = false
            throw e
        }
    }

    suspend fun runRalrirelApp(data: InternalRunInput): RalrirelAppPlayerInput {
        // A refused second run leaves isRunning true, because the throw happens before the try
        // block. The running app therefore keeps its flag.
        if (isRunning) {
            throw Exception("RalrirelRunError.isAlreadyRunning")
        }

        // Set before loading, so a concurrent call during the suspending load is refused.
        isRunning = true

        try {
            // Checked inside the try, so a missing configure also clears the flag it just set.
            if (superAppContext == null) {
                throw Exception("SuperAppErrors.must.call.configure.before.run.ralrirel.app")
            }
            // CONFIG APP CONTEXT
            runtimeHolder.apply {
                if (this.appId == null) {
                    appId = data.context.packageName
                    androidContext = data.context
                }
            }
            val inputForPlayer: RalrirelAppPlayerInput = appLauncher.loadInput(input = data)
            // An input whose uri is not a valid URL fails before the stack or the current app
            // context is touched.
            if (URLUtil.isValidUrl(inputForPlayer.uri).not()) {
                throw Exception("SuperAppErrors.invalidResourceToOpen")
            }
            // The started app becomes the only entry on the stack
            ralrirelAppStack.resetStack(
                RalrirelAppOnStack(
                    slug = inputForPlayer.ralrirelAppContext.slug,
                    workspaceId = data.workspaceId,
                    restorationContext = data.initParams,
                )
            )
            // Updated only after validation and the stack reset succeed.
            superAppContext?.currentRalrirelAppContext = inputForPlayer.ralrirelAppContext
            return inputForPlayer
        } catch (e: Exception) {
            isRunning = false
            throw e
        }
    }

    /**
     * Chooses between a single player activity and a bottom-tab layout based on whether the loaded
     * input carries a tab simulation.
     */
    private suspend fun openPlayerActivity(context: Context, input: RalrirelAppPlayerInput, intentFlags: Int? = null) {
        val bottomTabViewSimulation = input.bottomTabViewSimulation
        if (bottomTabViewSimulation == null) {
            val intent = Intent(context, RalrirelAppLoaderActivity::class.java)
            val inputJson = JsonUtils.getBaseGson().toJson(
                RalrirelAppLoaderInput(
                    bootstrapUrl = input.uri,
                    albCookie = input.albCookie,
                    theme = input.theme,
                    ralrirelAppContext = input.ralrirelAppContext,
                    openType = input.openType,
                    RALRIREL_MACHINE_INSTANCE_ID = instanceId,
                    showWorkspaceBanner = superAppContext?.showWorkspaceBanner ?: false,
                )
            )
            // The input is passed to RalrirelAppLoaderActivity as JSON under this key, together
            // with the instance id the activity uses to find this context.
            intent.putExtra("paramJsonRalrirelAppLoaderInput", inputJson)
                .run {
                    // Extra flags are added only when the caller supplies them. Otherwise the
                    // intent starts with its default flags.
                    if (intentFlags != null) addFlags(intentFlags) else this
                }
                .also { context.startActivity(it) }
        } else {
            // START MAIN TAB
            val newInstance = spawnMachine()
            // The tab layout runs on a freshly spawned machine that inherits this instance's
            // configuration, listeners and registry, not on this instance.
            BottomTabSetup(newInstance, bottomTabViewSimulation, context).setup()
        }
    }

    companion object {
        /** Shared by all instances: resources are prefetched at most once per process. */
        @JvmField
        var resourcesPrefetched = false

        /**
         * Used when configure receives no theme; light and dark themes share the same
         * background.
         */
        @JvmField
        val defaultTheme: ThemeConfig = ThemeConfig(
            light = Theme(backgroundColor = "#fff"),
            dark = Theme(backgroundColor = "#fff"),
        )
    }
}
