package tech.pritafen.ralrirel.android

import tech.pritafen.ralrirel.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.ralrirel.android.publicModels.ExposedMethodDescriptor

/**
 * Bridges functions for raw methods.
 */
class RawBridge(
    private val exposeMethodsWithRawListenerFn: (methods: List<ExposedMethodDescriptor>, listener: (DynamicMethodAddressableMessage) -> Unit) -> Unit,
    private val resolveMethodExecutionFn: (promiseId: String, res: String, resolve: Boolean) -> Unit
) {
    /**
     * Exposes a list of methods to be consumed by Ralrirel Apps and registers a listener to receive requests for execution.
     *
     * @param methods - List of functions to be exposed
     * @param listener - A function to receive requests for method execution from any Ralrirel App.
     */
    fun exposeMethodsWithListener(
        methods: List<ExposedMethodDescriptor>,
        listener: (DynamicMethodAddressableMessage) -> Unit
    ) {
        // The listener receives execution requests from any Ralrirel App; each one carries a
        // promiseId that must later be resolved or rejected.
        exposeMethodsWithRawListenerFn(methods, listener)
    }

    /**
     * Resolves a method execution, given the promiseId and the result to be delivered.
     *
     * @param promiseId - The method execution promiseId received on the method listener.
     * @param res - The data to be given to the requesting Ralrirel App.
     */
    fun resolveMethodExecution(promiseId: String, res: String) {
        // True marks the result as success; rejectMethodExecution sends the same call with false.
        resolveMethodExecutionFn(promiseId, res, true)
    }

    /**
     * Rejects a method execution, given the promiseId and the rejection to be delivered.
     *
     * @param promiseId - The method execution promiseId received on the method listener.
     * @param data - The data motivating the rejection.
     */
    fun rejectMethodExecution(promiseId: String, data: String) {
        // A promiseId should be settled once, by either resolveMethodExecution or
        // rejectMethodExecution, and the data is sent to the requesting app as a string.
        resolveMethodExecutionFn(promiseId, data, false)
    }
}
