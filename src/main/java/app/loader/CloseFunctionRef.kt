package app.loader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Asks the super app to close on the main thread; silently skipped when the machine has no super
 * app.
 */
class CloseFunctionRef(private val host : RalrirelAppLoaderFragment) : () -> Unit {
    override fun invoke() {
        CoroutineScope(Dispatchers.Main).launch {
            val superApp = host.machine.superApp ?: return@launch
            superApp.superAppService.close()
        }
    }
}
