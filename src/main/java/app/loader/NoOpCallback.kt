/*
 * Callable that does nothing; its shared instance serves as a default callback.
 */
package app.loader

class NoOpCallback : () -> Unit {
    override fun invoke() {
        // No-op implementation
    }
    
    companion object {
        @JvmStatic
        val instance = NoOpCallback()
    }
}
