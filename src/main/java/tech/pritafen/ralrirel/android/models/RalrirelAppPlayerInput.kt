/*
 * Bundles the inputs for an app player: open type, URI and app context, plus an optional cookie,
 * theme, bottom-tab simulation and intent flags.
 */
package tech.pritafen.ralrirel.android.models

import tech.pritafen.ralrirel.android.publicModels.ThemeConfig
import tech.pritafen.ralrirel.android.service.model.RalrirelBottomTabViewSimulation

/**
 * openType is stored here and also inside ralrirelAppContext, so the two can be given different
 * values.
 */
data class RalrirelAppPlayerInput(
    val openType: RalrirelAppOpenType,
    val uri: String,
    val albCookie: String? = "",
    val ralrirelAppContext: RalrirelAppContext,
    val theme: ThemeConfig? = null,
    val bottomTabViewSimulation: RalrirelBottomTabViewSimulation? = null,
    val intentFlags: Int? = null,
)
