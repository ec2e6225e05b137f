package tech.pritafen.ralrirel.android.models

import tech.pritafen.ralrirel.android.publicModels.AlternativeInfrastructure
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig
import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse

/**
 * Configuration of one configured machine plus its running-app state. The mutable fields are
 * constructor parameters, so copy keeps them.
 */
data class SuperAppContext(
    val version: String,
    val environmentKey: String,
    val theme: ThemeConfig,
    val debugMode: Boolean,
    val bundleId: String,
    val alternativeInfrastructure: AlternativeInfrastructure?,
    val maxConfigureTimeout: Long?,
    val showWorkspaceBanner: Boolean,
    var multiWorkspaceContext: MultiWorkspaceContext = MultiWorkspaceContext(),
    var forceLanguage: String? = null,
    var currentRalrirelAppContext: RalrirelAppContext? = null,
    var safeAreaInsets: SafeAreaInsets? = null,
    var environmentConfig: ConfigureRalrirelEnvironmentResponse? = null
)
