package app.loader

import tech.pritafen.ralrirel.android.models.RalrirelAppContext
import tech.pritafen.ralrirel.android.models.RalrirelAppOpenType
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig

/**
 * Fragment input bundle, read as JSON from the fragment arguments
 */
data class RalrirelAppLoaderInput(
    val bootstrapUrl: String,
    val albCookie: String?,
    val theme: ThemeConfig?,
    val openType: RalrirelAppOpenType? = null,
    val showWorkspaceBanner: Boolean = false,
    val RALRIREL_MACHINE_INSTANCE_ID: String,
    val ralrirelAppContext: RalrirelAppContext
)
