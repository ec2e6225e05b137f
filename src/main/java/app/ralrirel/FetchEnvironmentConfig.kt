package app.ralrirel

import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse

class FetchEnvironmentConfig(
    private val service: SuperAppInstance,
    private val forceRefresh: Boolean,
) {
    suspend fun fetch(): ConfigureRalrirelEnvironmentResponse? {
        // A missing context is an error, but a missing environment key below just yields null with
        // no network call.
        val appId = service.superAppContext?.bundleId
            ?: throw Exception("SuperAppErrors.invalidContextConfiguration")
        val endpointKey = service.superAppContext?.environmentKey ?: return null

        val conf =
            if (!forceRefresh) {
                service.appLauncher.environmentApi.fetchEnvironment(endpointKey, appId)
            } else {
                service.appLauncher.environmentApi.refreshEnvironment(endpointKey, appId)
            }
        // The result is stored on the context before returning, so later readers see the same
        // config.
        service.superAppContext?.environmentConfig = conf
        return conf
    }
}
