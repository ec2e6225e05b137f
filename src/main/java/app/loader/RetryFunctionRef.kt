/*
 * Retries loading by binding the host's current input again on the main thread, and does nothing
 * while that input is null.
 */
package app.loader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RetryFunctionRef(private val host : RalrirelAppLoaderFragment) : () -> Unit {
    override fun invoke() {
        CoroutineScope(Dispatchers.Main).launch {
            host.input?.let {
                host.bindInput(it)
            }
        }
    }
}
