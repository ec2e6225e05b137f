/*
 * Keeps machine contexts in a shared store keyed by instance id and rebuilds a missing one from
 * the main machine. Lookup creates and stores a context on a miss, and removal drops one by id.
 * Recovery returns early when a context already exists, otherwise waits for the main machine's
 * configuration, creates a replica and moves the replica's context under the requested id.
 */
package app.ralrirel

import android.util.Log
import app.loader.RalrirelAppLoaderInput
import kotlinx.coroutines.withTimeout
import tech.pritafen.ralrirel.android.publicModels.RalrirelMachineInstanceManager

object StateRecovery {
    /**
     * A getter, so the store is read from StoreHolder on each access instead of being captured
     * once.
     */
    private val contextStore get() = StoreHolder.cache
    fun getOrCreateContext(ralrirelMachineInstanceId: String): MachineContext {
        val context = contextStore[ralrirelMachineInstanceId]
        return if (context == null) {
            Log.d("recoverState", "RalrirelMachineContext.createNewContext ($ralrirelMachineInstanceId)")
            val newContext = MachineContext(instanceId = ralrirelMachineInstanceId)
            contextStore.put(ralrirelMachineInstanceId, newContext)
            newContext
        } else {
            context
        }
    }

    fun removeContext(ralrirelMachineInstanceId: String) {
        println("RalrirelMachineContext.removeInstance ($ralrirelMachineInstanceId)")
        contextStore.remove(ralrirelMachineInstanceId)
    }

    suspend fun checkAndRecoverState(instanceId: String, loaderInput: RalrirelAppLoaderInput) {
        try {
            if (contextStore[instanceId] != null) {
                return
            }
            val mainStack = RalrirelMachineInstanceManager.context?.mainStack
            val mainMachine = RalrirelMachineInstanceManager.context?.mainMachine
            if (mainStack == null || mainMachine == null) {
                Log.e("recoverState", "RalrirelMachineInstanceManager.unavailable.to.restore")
                return
            }
            Log.i("recoverState", "checkAndRecoveryState.restoring ($instanceId)")
            // Waits at most 5000 ms; on expiry withTimeout throws TimeoutCancellationException, an
            // Exception caught and logged below, so no replica is made.
            withTimeout(5000) {
                mainMachine.superApp.configureDeferred.await()
            }
            val machine = mainStack.createReplicaFrom(
                mainMachine,
                instanceId
            )
            // Move the replica's context under the requested instance id
            val context = contextStore[machine.superApp.instanceId] ?: return
            contextStore[instanceId] = context
            contextStore.remove(machine.superApp.instanceId)
            // Renaming the instance keeps its id in step with the store key now holding its
            // context.
            machine.superApp.instanceId = instanceId
            machine.superApp.superAppContext?.currentRalrirelAppContext = loaderInput.ralrirelAppContext
        } catch (error: Exception) {
            Log.e("recoverState", "checkAndRecoveryState.error ($instanceId)", error)
        }
    }
}
