@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ReleaseContinuation(
    val owner: EnvironmentApi,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var stateFlags = 0
    /**
     * track and key are kept across the suspension, so release can go on after resuming.
     */
    var track: EnvironmentApi? = null
    var key: String? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit so that release resumes from its saved state.
        stateFlags = stateFlags or Integer.MIN_VALUE
        return owner.release(null, null, this)
    }
}
