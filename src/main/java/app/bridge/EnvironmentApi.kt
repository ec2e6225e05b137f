package app.bridge

import app.ralrirel.SuperAppInstance
import kotlin.time.Duration.Companion.minutes
import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpConfig
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.utils.JsonUtils

/**
 * Loads an environment's configuration. Outside the "local" environment it goes through the cache,
 * keyed by the environment key; without a cache manager it always fetches.
 */
class EnvironmentApi(private val superApp: SuperAppInstance) {

    suspend fun fetchEnvironment(environmentKey: String, bundleId: String): ConfigureRalrirelEnvironmentResponse? {
        // The fetcher fills a format template with the key and the bundle id:
        // "<server>/%s?bundleId=%s" with "env-demo" requests "<server>/env-demo?bundleId=<bundle
        // id>".
        val fetch = fetcher(environmentKey, bundleId)
        // Without a cache manager every call goes to the network.
        val cacheManager = superApp.cacheManager ?: return parse(fetch())
        // getItem gets the key, a five-minute duration and the fetcher to call when it needs fresh
        // data.
        return parse(cacheManager.getItem(environmentKey, 5.minutes, fetch))
    }

    /**
     * Unlike fetchEnvironment, this bypasses getItem: it fetches and, when a cache manager exists,
     * stores the result.
     */
    suspend fun refreshEnvironment(environmentKey: String, bundleId: String): ConfigureRalrirelEnvironmentResponse? {
        val fetch = fetcher(environmentKey, bundleId)
        val cacheManager = superApp.cacheManager ?: return parse(fetch())
        return parse(cacheManager.fetchAndStore(environmentKey, fetch))
    }

    // An alternative config endpoint, when given, replaces the environment's; both take the
    // environment key and the bundle id.
    private fun fetcher(environmentKey: String, bundleId: String): suspend () -> String? = {
        val superAppContext = superApp.superAppContext
        val template = superAppContext?.alternativeInfrastructure?.configEndpoint
            ?: superApp.environmentProvider.environment.configApi
        superApp.superAppService.httpService.callHttpMethod(
            HttpMethod.GET,
            HttpCallParams(
                String.format(template, environmentKey, bundleId),
                config = HttpConfig(timeout = superAppContext?.maxConfigureTimeout)
            )
        ).data
    }

    /**
     * A null body gives null; nothing is parsed.
     */
    private fun parse(json: String?): ConfigureRalrirelEnvironmentResponse? =
        json?.let { JsonUtils.getBaseGson().fromJson(it, ConfigureRalrirelEnvironmentResponse::class.java) }
}
