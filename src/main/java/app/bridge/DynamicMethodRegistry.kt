/*
 * Holds callable methods in memory under a combined namespace and name key, and invokes them by
 * that key. copyTo merges this registry's methods and callback into another registry.
 */
package app.bridge

import tech.pritafen.ralrirel.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams
import tech.pritafen.ralrirel.android.service.model.MethodOnMemory

import app.ralrirel.SuperAppInstance

class DynamicMethodRegistry(private val superApp: SuperAppInstance) {
    var methods: HashMap<String, MethodOnMemory> = HashMap()
    var callback: ((DynamicMethodAddressableMessage) -> Unit)? = null

    /**
     * For example, namespace "ui" and name "show" give the key "ui_show".
     */
    fun key(namespace: String, name: String) = "${namespace}_$name"

    suspend fun invokeMethod(
        namespace: String,
        name: String,
        input: SharedMethodParams
    ): Any? {
        val method = methods[key(namespace, name)]?.fn
            ?: throw Exception("dynamic.method.not.found")
        // Suspends for as long as the stored function does, and any exception it throws reaches
        // the caller.
        val result = method(input)
        // A method that produces no value is reported as null
        return if (result is Unit) null else result
    }

    fun copyTo(other: DynamicMethodRegistry) {
        // Entries with the same key in the other registry are replaced, and its callback is
        // overwritten even when this one is null.
        other.methods.putAll(methods)
        other.callback = callback
    }
}
