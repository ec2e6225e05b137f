@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import kotlin.coroutines.jvm.internal.ContinuationImpl

class QueueContinuation(
    val owner: NotificationService,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var stateFlags = 0
    /**
     * Sets the sign bit and re-enters getScheduledKeys, which resumes from the state kept here.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateFlags = stateFlags or Integer.MIN_VALUE
        return owner.getScheduledKeys(this)
    }
}
