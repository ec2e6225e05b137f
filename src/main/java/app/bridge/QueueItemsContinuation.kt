@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class QueueItemsContinuation(
    val owner: NotificationService,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var stateFlags = 0
    /**
     * items and iterator hold the walk's position across suspensions, so the loop can go on after
     * resuming.
     */
    var items: List<Any?>? = null
    var iterator: Iterator<Any?>? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks resumption before getScheduledNotifications is re-entered with this
        // continuation.
        stateFlags = stateFlags or Integer.MIN_VALUE
        return owner.getScheduledNotifications(this)
    }
}
