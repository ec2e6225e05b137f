/*
 * A public facade over one SuperAppInstance: each method delegates to that instance or to its
 * bridge, services or listener lists. Construction wires three helpers to the instance.
 * currentRalrirelApp handles events and back navigation, bridge handles suspending method
 * exposure, and rawBridge handles raw method registration and promise answers. forceLanguage
 * throws while the instance has no context.
 */
package tech.pritafen.ralrirel.android

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import app.ralrirel.ExposeMethodRef
import app.ralrirel.ExposeRawMethodsRef
import app.ralrirel.NavigationBackRef
import app.ralrirel.RawAnswerPromiseRef
import app.ralrirel.SuperAppInstance
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import tech.pritafen.ralrirel.android.models.InternalRunInput
import tech.pritafen.ralrirel.android.publicModels.CertificatePinningConfig
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.publicModels.RunInFrameOutput
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.service.model.CloseRalrirelAppOptions

class RalrirelMachine {
    internal val superApp = SuperAppInstance()
    fun instanceId(): String {
        return superApp.instanceId
    }
    /**
     * Passes a reference to notifyCurrentRalrirelApp, so events published on this app's event bus
     * reach the listener on superApp's bridge.
     */
    val currentRalrirelApp = RalrirelApp(::notifyCurrentRalrirelApp, NavigationBackRef(superApp.ralrirelBridge))
    val bridge = Bridge(ExposeMethodRef(superApp))
    val rawBridge: RawBridge = RawBridge(ExposeRawMethodsRef(superApp.dynamicMethodRegistry), RawAnswerPromiseRef(superApp.ralrirelBridge))

    internal fun notifyCurrentRalrirelApp(channel: String, data: Any?) {
        superApp.ralrirelBridge.notifyAppListener(channel, data)
    }

    suspend fun configure(input: ConfigureInput) {
        superApp.configure(input, false)
    }

    /**
     * Returns the instance's own deferred, so every caller awaits the same configuration result.
     */
    fun isConfigured (): CompletableDeferred<Boolean> = superApp.configureDeferred

    fun enableCertificatePinning(config: CertificatePinningConfig) {
        superApp.certificatePinningManager.configure(superApp, config)
    }

    fun forceLanguage(language: String) {
        // When superAppContext is null, the safe call skips apply and the elvis branch throws.
        // Otherwise apply returns the non-null context, so nothing is thrown.
        superApp.superAppContext?.apply { forceLanguage = language }
            ?: throw Exception("SuperAppErrors.must.call.configure.before.force.language")
    }

    suspend fun run(options: RunInput) {
        superApp.openRalrirelAppInPlayer(InternalRunInput.fromRunInput(options))
    }

    suspend fun runInFrame(options: RunInput): RunInFrameOutput {
        return superApp.runInFrame(InternalRunInput.fromRunInput(options))
    }

    suspend fun stop() {
        // Closes the whole app stack, which also closes the native view.
        superApp.ralrirelAppStack.closeApp(CloseRalrirelAppOptions(closeStack = true))
    }

    fun addOnStopListener(fn: (instanceId: String) -> Unit) {
        superApp.closeListeners.add(fn)
    }

    fun addOnDeviceShakeListener(fn: (context: Context) -> Unit) {
        superApp.deviceShakeListeners.add(fn)
    }

    fun setLoadingAnimationGeneratorFunction(fn: (xml: String, relativeLayout: RelativeLayout) -> View) {
        superApp.loadingAnimationGenerator = fn
    }

    fun setCustomErrorScreenGeneratorFunction(fn: (details: RalrirelAppErrorContext, relativeLayout: RelativeLayout, goBack: () -> Unit, retry: () -> Unit) -> View) {
        superApp.customErrorScreenGenerator = fn
    }

    suspend fun createReplica(): RalrirelMachine {
        return superApp.spawnMachine()
    }


    suspend fun getRemoteConfigs(): JSONObject {
        val remoteConfigs = superApp.superAppService.getRemoteConfigs()
        // Round-trips the service result through its string form into a new JSONObject, which
        // throws JSONException if that string is not a JSON object.
        return JSONObject(remoteConfigs.toString())
    }

    /**
     * Prefetches resources.
     */
    suspend fun prefetchResources(context: Context) {
        superApp.prefetchResources(context, true)
    }
}
