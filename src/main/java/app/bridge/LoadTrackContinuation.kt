@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import kotlin.coroutines.jvm.internal.ContinuationImpl

class LoadTrackContinuation(
    val owner: EnvironmentApi,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var stateFlags = 0
    var key: String? = null
    var input: Any? = null
    /**
     * Marks the resumed state with the sign bit, then re-enters loadTrack, which reads this
     * continuation back from its null arguments.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit tells the re-entered function that this is a resumption, not a
        // fresh call.
        stateFlags = stateFlags or Integer.MIN_VALUE
        return owner.loadTrack(null, null, this)
    }
}
