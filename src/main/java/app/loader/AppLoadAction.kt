package app.loader

import app.ralrirel.StoreHolder

/**
 * Restores the app's stored state from the default store before it is shown.
 */
internal class AppLoadAction(private val instanceId: String, private val host: RalrirelAppLoaderFragment) {

    /**
     * @throws UninitializedPropertyAccessException if the loader input was not set yet
     * */
    suspend fun load(){
        StoreHolder.defaultStore.checkAndRecoverState(instanceId, host.ralrirelAppLoaderInput)

    }

}
