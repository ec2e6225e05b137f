package app.bridge

import app.loader.RetryFunctionRef
import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance
import java.util.Stack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.ralrirel.android.models.InternalRunInput
import tech.pritafen.ralrirel.android.models.OpenInput
import tech.pritafen.ralrirel.android.service.model.CloseRalrirelAppOptions

/**
 * Keeps one entry per opened app; the top entry is the app currently shown, and closing reopens
 * the entry beneath it.
 */
class AppNavigator(private val superApp: SuperAppInstance) {
    private val backStack = Stack<RalrirelAppOnStack>()

    /**
     * A restoration context cannot be combined with resetStack or replace, because it is written
     * onto the current top entry, which those options would discard.
     */
    suspend fun openApp(input: OpenInput) {
        if (input.resetStack && input.restorationContext != null) {
            throw Exception("Ralrirel.RalrirelAppStackErrors.invalidConfigResetAndRestorationContext")
        }
        if (input.replace && input.restorationContext != null) {
            throw Exception("Ralrirel.RalrirelAppStackErrors.invalidConfigReplaceAndRestorationContext")
        }

        val activity = StateRecovery.getOrCreateContext(superApp.instanceId).activity
        if (activity != null) {
            val internalRunInput = InternalRunInput(
                context = activity,
                slug = input.slug,
                initParams = input.initParams
            )
            // The app is only opened when the activity is still alive, but the stack is
            // updated either way.
            superApp.openRalrirelAppOnCurrentNativeView(internalRunInput)
        }

        // Keep the restoration context on the app that is currently on top
        if (input.restorationContext != null) {
            // java.util.Stack.pop throws EmptyStackException on an empty stack rather than
            // returning null, so an empty stack (as in a machine recovered for a restored screen)
            // has no app to keep it on.
            val lastApp = if (backStack.isEmpty()) null else backStack.pop()
            if (lastApp != null) {
                lastApp.restorationContext = input.restorationContext
                backStack.push(lastApp)
            }
        }

        // Replace drops the current top before the new app is pushed, so the stack depth stays the
        // same; on an empty stack there is nothing to drop.
        if (input.replace && backStack.isNotEmpty()) {
            backStack.pop()
        }

        if (input.resetStack) {
            backStack.clear()
        }

        backStack.push(
            RalrirelAppOnStack(
                input.slug,
                restorationContext = input.initParams
            )
        )
    }

    /**
     * Does nothing when no loader fragment is attached; the retry runs on the main thread.
     */
    fun restartApp() {
        val loaderFragment = StateRecovery.getOrCreateContext(superApp.instanceId).loaderFragment
        if (loaderFragment != null) {
            CoroutineScope(Dispatchers.Main).launch {
                RetryFunctionRef(loaderFragment)()
            }
        }
    }

    suspend fun closeApp(options: CloseRalrirelAppOptions?) {
        // With fewer than two entries there is no app to return to, so the native view is closed
        // and the stack emptied.
        if (backStack.size < 2 || options?.closeStack == true) {
            superApp.closeNativeView()
            backStack.clear()
            return
        }

        backStack.pop()
        // The app now on top is reopened with its saved restoration context as its initial data.
        val lastRalrirelApp = backStack.peek()

        if (lastRalrirelApp != null) {
            val activity = StateRecovery.getOrCreateContext(superApp.instanceId).activity
            if (activity != null) {
                val internalRunInput = InternalRunInput(
                    context = activity,
                    workspaceId = lastRalrirelApp.workspaceId,
                    slug = lastRalrirelApp.slug,
                    initParams = lastRalrirelApp.restorationContext
                )
                superApp.openRalrirelAppOnCurrentNativeView(internalRunInput)
            }
        }
    }

    fun resetStack(app: RalrirelAppOnStack) {
        backStack.clear()
        backStack.push(app)
    }
}
