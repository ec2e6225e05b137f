@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class ResolveLambda(val owner: EnvironmentApi, val arg1: String, val arg2: String, completion: Continuation<Any?>?):
    SuspendLambda(1, completion), (Any?) -> Any? {

    /**
     * Rethrows a failed result before calling loadTrack with the captured arguments.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        return owner.loadTrack(arg1, arg2, this)
    }

    override fun create(completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        return ResolveLambda(owner, arg1, arg2, completion as Continuation<Any?>)
    }

    /**
     * p1 must be a Continuation; a fresh lambda is created for it and started with Unit.
     */
    override fun invoke(p1: Any?): Any? {
        return (create(p1 as Continuation<*>) as ResolveLambda).invokeSuspend(Result.success(Unit))
    }
}
