package tech.pritafen.ralrirel.android.service.model

/**
 * Only extras, devEnvKey, focusedRalrirelApp, appGroupId and bottomTabViewSimulation may be null;
 * other fields must always be set.
 */
data class RalrirelAppStateDTO(
    val permission: Any,
    val miniAppBootstrapUrl: String,
    val slug: String,
    val initializationParams: String,
    val extras: RalrirelAppExtrasDTO?,
    val devEnvKey: String?,
    val focusedRalrirelApp: String?,
    val appGroupId: String?,
    val bottomTabViewSimulation: RalrirelBottomTabViewSimulation?,
)
