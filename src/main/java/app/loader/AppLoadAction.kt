package app.loader

import app.ralrirel.StoreHolder

/**
 * Restores the app's stored state from the default store before it is shown.
 */
internal class AppLoadAction(private val appId: String, private val host: RalrirelAppLoaderFragment) {

    /**
     * @throws UninitializedPropertyAccessException if the loader input was not set yet
     * */
    suspend fun load(){
        val defaultStore = StoreHolder.defaultStore
        defaultStore.checkAndRecoverState(appId, host.ralrirelAppLoaderInput)

    }

}
