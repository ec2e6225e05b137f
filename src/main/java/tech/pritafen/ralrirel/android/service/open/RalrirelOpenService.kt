/*
 * Base class holding a weak reference to the super app; requireSuperApp throws if it is unset or
 * collected.
 */
package tech.pritafen.ralrirel.android.service.open

import app.ralrirel.SuperAppInstance
import java.lang.ref.WeakReference

open class RalrirelOpenService {
    internal var superApp: WeakReference<SuperAppInstance>? = null

    @Throws(Exception::class)
    internal fun requireSuperApp(): SuperAppInstance {
        return superApp?.get() ?: throw Exception("invalid.ralrirel.machine")
    }
}
