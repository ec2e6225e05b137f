/*
 * Loads the environment configuration for the super-app context and stores it back on that
 * context; the forceRefresh flag chooses a refresh call over a plain fetch.
 */
package app.ralrirel

import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse

class FetchEnvironmentConfig(
    private val superApp: SuperAppInstance,
    private val forceRefresh: Boolean,
) {
    suspend fun fetch(): ConfigureRalrirelEnvironmentResponse? {
        // A missing context or bundle id is an error, but a missing environment key just yields
        // null.
        val appId = superApp.superAppContext?.bundleId
            ?: throw Exception("SuperAppErrors.invalidContextConfiguration")
        val environmentKey = superApp.superAppContext?.environmentKey ?: return null

        val conf =
            if (!forceRefresh) {
                superApp.appLauncher.environmentApi.fetchEnvironment(environmentKey, appId)
            } else {
                superApp.appLauncher.environmentApi.refreshEnvironment(environmentKey, appId)
            }
        // The result is kept on the context so later readers see it.
        superApp.superAppContext?.environmentConfig = conf
        return conf
    }
}
