@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import kotlin.coroutines.jvm.internal.ContinuationImpl

class SeekContinuation(
    val owner: EnvironmentApi,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var stateFlags = 0
    var key: String? = null
    var input: Any? = null
    /**
     * Sets the sign bit to mark resumption, then re-enters seek, which recovers its state from
     * this continuation.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateFlags = stateFlags or Integer.MIN_VALUE
        return owner.seek(null, null, this)
    }
}
