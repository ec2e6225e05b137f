@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ResumeContinuation(
    val owner: EnvironmentApi,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var stateFlags = 0
    /**
     * Sets the sign bit so that resume treats the call as a continuation and not a new invocation.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateFlags = stateFlags or Integer.MIN_VALUE
        return owner.resume(null, null, this)
    }
}
