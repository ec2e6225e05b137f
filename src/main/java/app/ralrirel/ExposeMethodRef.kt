/*
 * Registers a suspend function as a native method in the instance's dynamic registry, under the
 * key built from namespace and method name.
 */
package app.ralrirel

import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams
import tech.pritafen.ralrirel.android.service.model.MethodOnMemory
import tech.pritafen.ralrirel.android.service.model.MethodType

class ExposeMethodRef(private val instance: SuperAppInstance) :
    (String, String, suspend (SharedMethodParams) -> Any?) -> Unit {
    override fun invoke(namespace: String, methodName: String, fn: suspend (SharedMethodParams) -> Any?) {
        val registry = instance.dynamicMethodRegistry
        val type = MethodType.NATIVE
        val key = registry.key(namespace, methodName)
        // A method may only be re-exposed with the same type
        val existing = registry.methods[key]
        if (existing != null && existing.type != type) {
            throw Exception("api.already.exposed")
        }
        // Re-exposing with the native type overwrites the earlier entry, so the last function
        // given for a key wins.
        registry.methods[key] = MethodOnMemory(type, namespace, methodName, fn)
    }
}
