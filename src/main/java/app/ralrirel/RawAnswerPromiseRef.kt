package app.ralrirel

import app.bridge.MessageProcessor

/**
 * Settles a pending page promise by id, as a rejection when resolve is false.
 */
class RawAnswerPromiseRef(private val processor: MessageProcessor) :
    (String, String, Boolean) -> Unit {
    override fun invoke(promiseId: String, result: String, resolve: Boolean) {
        processor.settlePromise(promiseId, result, resolve)
    }
}
