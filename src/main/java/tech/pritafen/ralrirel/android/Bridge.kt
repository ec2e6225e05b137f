/*
 * Wraps a single registration callback. exposeMethod passes a namespace, name and suspending
 * handler straight through to it. exposeNativeNavigationApi uses the same callback to register a
 * ReplicaRunLambda over the given stack as nativeNavigation.open.
 */
package tech.pritafen.ralrirel.android

import app.ralrirel.ReplicaRunLambda
import tech.pritafen.ralrirel.android.customNavigation.RalrirelMachineStack
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

class Bridge (private val exposedMethodFn: (namespace: String, methodName: String, fn: suspend (SharedMethodParams) -> Any?) -> Unit) {
    fun exposeMethod(namespace: String, methodName: String, fn: suspend (SharedMethodParams) -> Any?) {
        exposedMethodFn(namespace, methodName, fn)
    }

    suspend fun exposeNativeNavigationApi(ralrirelMachineStack: RalrirelMachineStack) {
        exposedMethodFn("nativeNavigation", "open", ReplicaRunLambda(ralrirelMachineStack))
    }
}
