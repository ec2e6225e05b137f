@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import app.loader.BasePlayerActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class QueueNextContinuation(
    val owner: NotificationService,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var stateFlags = 0
    var queue: NotificationService? = null
    var item: BasePlayerActivity? = null
    /**
     * queue and item are kept across the suspension in requestNotificationPermission, which
     * re-enters with the sign bit set.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateFlags = stateFlags or Integer.MIN_VALUE
        return owner.requestNotificationPermission(this)
    }
}
