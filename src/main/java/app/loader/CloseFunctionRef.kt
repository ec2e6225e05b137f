package app.loader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Asks the super app to close on the main thread; silently skipped when the bridge or its service
 * is absent.
 */
class CloseFunctionRef(private val host : RalrirelAppLoaderFragment) : () -> Unit {
    override fun invoke() {
        CoroutineScope(Dispatchers.Main).launch {
            val bridge = host.machine.superApp ?: return@launch
            val superApp = bridge.superAppService
            superApp?.close()
        }
    }
}
