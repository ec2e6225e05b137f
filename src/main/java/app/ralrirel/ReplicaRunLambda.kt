/*
 * Wraps the stack's replica creation as a suspend function of shared method parameters, the
 * function type ExposeMethodRef registers.
 */
package app.ralrirel

import tech.pritafen.ralrirel.android.customNavigation.RalrirelMachineStack
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

class ReplicaRunLambda(private val stack: RalrirelMachineStack) :
    suspend (SharedMethodParams) -> Unit {
    override suspend fun invoke(params: SharedMethodParams) {
        stack.createReplicaAndRunFromExposedMethods(params)
    }
}
