/*
 * Turns an internal run request into player input for a mini app, taken either from a workspace or
 * from a published app config. loadInput picks the route from the slug and workspace id. Each
 * route builds the launch URI by appending api_level, hl and, when allowed, envKey query
 * parameters. loadWorkspaceInput can rewrite the shared superApp.superAppContext with a dev
 * environment key and an enabled multi-workspace context. loadPublishedInput later reads that same
 * context to choose the WORKSPACE open type and the cookie. Failures in the load methods are
 * logged and rethrown with fixed messages.
 */
package app.bridge

import android.net.Uri
import android.util.Base64
import android.util.Log
import app.crypto.RandomSeeds
import app.crypto.SeededRandom
import app.ralrirel.FetchEnvironmentConfig
import app.ralrirel.SuperAppInstance
import app.support.InitParamsMapper
import app.support.UrlParams
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.pritafen.ralrirel.android.models.RalrirelAppContext
import tech.pritafen.ralrirel.android.models.RalrirelAppOpenType
import tech.pritafen.ralrirel.android.models.RalrirelAppPlayerInput
import tech.pritafen.ralrirel.android.models.InternalRunInput
import tech.pritafen.ralrirel.android.models.MultiWorkspaceContext
import tech.pritafen.ralrirel.android.models.OpenRalrirelAppIntent
import tech.pritafen.ralrirel.android.service.model.AppGroupModel
import tech.pritafen.ralrirel.android.service.model.RalrirelAppOnConfigure
import tech.pritafen.ralrirel.android.service.model.RalrirelAppWorkspaceResponseDTO
import tech.pritafen.ralrirel.android.service.model.SplitVersion
import tech.pritafen.ralrirel.android.utils.JsonUtils

class RalrirelAppLoader(
    private val superApp: SuperAppInstance,
) {
    private val workspaceApi = WorkspaceApi(superApp)
    val environmentApi = EnvironmentApi(superApp)

    companion object {
        private const val TAG = "RalrirelAppPlayerService"

        // Returns null when the config has no split test or no version is reached, so callers fall
        // back to the app's own URL and version.
        fun selectSplitVersion(appConfig: RalrirelAppOnConfigure): SplitVersion? {
            val splitTest = appConfig.splitTest ?: return null

            var totalWeight = 0
            splitTest.versions.forEach { version -> totalWeight += version.weight }

            val nextSeededInt: Int = SeededRandom.nextSeededInt(RandomSeeds.getSeed(), totalWeight + 1)

            Log.d(TAG, "split generatedNumber($nextSeededInt)")

            // Weighted pick: the first version whose cumulative weight reaches the generated number
            var cumulativeWeight = 0
            var versionSelected: SplitVersion? = null
            splitTest.versions.forEach { version ->
                cumulativeWeight += version.weight
                // Once a version is chosen, later ones are skipped even though cumulativeWeight
                // keeps growing. Example: weights 30 and 70 give a total of 100; a draw of 45
                // fails 45 <= 30, then passes 45 <= 100, so the second version is picked.
                if (versionSelected == null) {
                    versionSelected = version.takeIf { nextSeededInt <= cumulativeWeight }
                }
            }

            versionSelected?.let { version ->
                Log.d(TAG, "split opening.version(${version.version})")
            }

            return versionSelected
        }
    }

    /**
     * Any exception from either route, including their own fixed messages, is logged and replaced
     * with invalid.mini-app.url.
     */
    suspend fun loadInput(input: InternalRunInput): RalrirelAppPlayerInput {
        return try {
            // A workspace id takes precedence over a slug when both are present
            var openIntent: OpenRalrirelAppIntent? = null
            input.slug?.let {
                openIntent = OpenRalrirelAppIntent(type = RalrirelAppOpenType.RUN, action = it)
            }
            input.workspaceId?.let {
                openIntent = OpenRalrirelAppIntent(type = RalrirelAppOpenType.WORKSPACE, action = "share", context = it)
            }
            // With neither a slug nor a workspace id there is nothing to open.
            val intent = openIntent
                ?: throw Exception("invalid.mini-app.url")

            // The caller's init params travel on the intent so both routes can use them.
            intent.initParams = input.initParams
            when (intent.type) {
                RalrirelAppOpenType.WORKSPACE -> loadWorkspaceInput(intent)
                RalrirelAppOpenType.RUN -> loadPublishedInput(intent)
                else -> throw Exception("error.to.create.mini.app.input")
            }
        } catch (error: Exception) {
            Log.e(TAG, "loadRalrirelAppInput.error", error)
            throw Exception("invalid.mini-app.url")
        }
    }

    /**
     * Reads intent.context as the workspace id, so a context that is not a String fails the cast
     * and ends in the catch. The fetched JSON state is decoded into a DTO that drives the rest.
     */
    suspend fun loadWorkspaceInput(intent: OpenRalrirelAppIntent): RalrirelAppPlayerInput {
        return try {
            val workspaceId = intent.context as String
            val data = workspaceApi.fetchWorkspace(workspaceId)
            val response = JsonUtils.getBaseGson().fromJson(
                data.data.toString(), RalrirelAppWorkspaceResponseDTO::class.java
            )

            // An empty cid counts as absent. Otherwise it is URL-decoded, then Base64-decoded and
            // read as UTF-8 text. It becomes the albCookie of both the player input and the stored
            // multi-workspace context.
            val cid: String? = response.state.extras?.cid
                ?.ifEmpty { null }
                ?.let { URLDecoder.decode(it, "UTF-8") }
                ?.let { String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8) }

            response.state.devEnvKey?.let { devEnvKey ->
                if (response.state.focusedRalrirelApp != null) {
                    // Rewrites the shared context only when a focused app exists, and a null
                    // context stays null. loadPublishedInput later sees enabled = true and opens
                    // with type WORKSPACE and this cookie.
                    this.superApp.superAppContext = this.superApp.superAppContext?.copy(
                        environmentKey = devEnvKey,
                        multiWorkspaceContext = MultiWorkspaceContext(enabled = true, albCookie = cid)
                    )
                }
            }

            // A forced language wins over the device locale tag.
            val forceLanguage: String = this.superApp.superAppContext?.forceLanguage ?: Locale.getDefault().toLanguageTag()
            val queryParams = mutableListOf(
                UrlParams("api_level", "25"),
                UrlParams("hl", forceLanguage),
            )
            // This is read after the rewrite above, so a devEnvKey from this workspace is already
            // the key appended here.
            superApp.superAppContext?.environmentKey?.let {
                queryParams.add(UrlParams("envKey", it))
            }
            val url = Uri.parse(response.state.miniAppBootstrapUrl)
            // Each parameter is appended in list order to a rebuilt Uri. A bootstrap URL with no
            // query ends with ?api_level=25&hl=en-US, plus &envKey=... when a key is set.
            val finalURI = queryParams.fold(url) { acc, param ->
                acc.buildUpon().appendQueryParameter(param.key, param.value).build()
            }
            // Non-empty init params from the caller win. An empty or null set falls back to the
            // params parsed from the workspace state.
            val initParams = intent.initParams?.takeIf { it.size() != 0 }
                ?: InitParamsMapper.parseQuery(response.state.initializationParams)

            val appContext = RalrirelAppContext(
                slug = response.state.slug,
                url = finalURI.toString(),
                version = "WORKSPACE",
                openType = RalrirelAppOpenType.WORKSPACE,
                initParams = initParams,
                appGroup = response.state.appGroupId?.let { AppGroupModel(id = it) },
            )

            RalrirelAppPlayerInput(
                openType = RalrirelAppOpenType.WORKSPACE,
                uri = finalURI.toString(),
                albCookie = cid,
                ralrirelAppContext = appContext,
                bottomTabViewSimulation = response.state.bottomTabViewSimulation
            )
        } catch (error: Exception) {
            Log.e(TAG, "cannot.get.workspace.mini.app.data", error)
            throw Exception("cannot.get.workspace.mini.app.data")
        }
    }

    /**
     * Resolves the app by slug from the environment config, picks a split version and builds RUN
     * or WORKSPACE player input.
     */
    private suspend fun loadPublishedInput(intent: OpenRalrirelAppIntent): RalrirelAppPlayerInput {
        return try {
            val slug = intent.action
            // The config fetch runs on the IO dispatcher without forcing a refresh.
            val environmentConfig = withContext(Dispatchers.IO) { FetchEnvironmentConfig(superApp, forceRefresh = false).fetch() }
            // Matches the primary slug or any alias. A null config or no match throws
            // invalid.mini-app.slug, which the catch below replaces with its own message.
            val appConfig = environmentConfig?.apps?.find { appConfig ->
                appConfig.slug == slug || appConfig.slugAlias?.contains(slug) == true
            } ?: throw Exception("invalid.mini-app.slug")

            val version: SplitVersion? = selectSplitVersion(appConfig)

            val forceLanguage = superApp.superAppContext?.forceLanguage ?: Locale.getDefault().toLanguageTag()
            val queryParams = mutableListOf(
                UrlParams("api_level", "25"),
                UrlParams("hl", forceLanguage),
            )
            // Unlike the workspace route, envKey is added only for apps flagged as development;
            // null counts as not flagged.
            if (appConfig.development == true) {
                superApp.superAppContext?.environmentKey
                    ?.let { queryParams.add(UrlParams("envKey", it)) }
            }
            // A chosen split version overrides the app URL.
            val url = version?.url ?: appConfig.url
            val finalURI = queryParams.fold(Uri.parse(url)) { acc, param ->
                acc.buildUpon().appendQueryParameter(param.key, param.value).build()
            }
            var type = RalrirelAppOpenType.RUN
            // The cookie is taken whenever a multi-workspace context exists, but the type switches
            // to WORKSPACE only when that context is enabled.
            val cookie = this.superApp.superAppContext?.multiWorkspaceContext?.also {
                if (it.enabled) {
                    type = RalrirelAppOpenType.WORKSPACE
                }
            }?.albCookie
            val theme = this.superApp.superAppContext?.theme

            // The version falls back from the split version to the app version, then to 0.0.0.
            val context = RalrirelAppContext(
                slug = appConfig.slug,
                url = finalURI.toString(),
                version = version?.version ?: appConfig.version ?: "0.0.0",
                openType = type,
                initParams = intent.initParams,
                appGroup = appConfig.appGroup
            )

            RalrirelAppPlayerInput(openType = type, uri = finalURI.toString(), albCookie = cookie, ralrirelAppContext = context, theme = theme)
        } catch (e: Exception) {
            Log.e(TAG, "cannot.get.published.mini.app.data", e)
            throw Exception("cannot.get.published.mini.app.data")
        }
    }
}
