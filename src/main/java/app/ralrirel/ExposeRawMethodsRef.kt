/*
 * Registers a batch of raw methods from their descriptors, each backed by a no-op action, and
 * stores the given message callback on the registry.
 */
package app.ralrirel

import app.bridge.DynamicMethodRegistry
import app.bridge.NoOpSuspendAction
import tech.pritafen.ralrirel.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.ralrirel.android.publicModels.ExposedMethodDescriptor
import tech.pritafen.ralrirel.android.service.model.MethodOnMemory
import tech.pritafen.ralrirel.android.service.model.MethodType

class ExposeRawMethodsRef(private val registry: DynamicMethodRegistry) :
    (List<ExposedMethodDescriptor>, (DynamicMethodAddressableMessage) -> Unit) -> Unit {
    override fun invoke(exposedMethods: List<ExposedMethodDescriptor>, callback: (DynamicMethodAddressableMessage) -> Unit) {
        // The callback is set before any descriptor is checked, so it is replaced even if a later
        // conflict throws, and each call replaces the callback of an earlier batch.
        registry.callback = callback
        for (descriptor in exposedMethods) {
            val type = MethodType.RAW
            val namespace = descriptor.namespace
            val methodName = descriptor.methodName
            val action = NoOpSuspendAction()
            val key = registry.key(namespace, methodName)
            // A method may only be re-exposed with the same type
            val existing = registry.methods[key]
            // A conflict throws partway through the loop, so descriptors before it stay
            // registered.
            if (existing != null && existing.type != type) {
                throw Exception("api.already.exposed")
            }
            registry.methods[key] = MethodOnMemory(type, namespace, methodName, action)
        }
    }
}
