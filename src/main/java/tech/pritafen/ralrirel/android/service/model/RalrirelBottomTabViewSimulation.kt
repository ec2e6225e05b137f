/*
 * Holds the list of app entries shown in a simulated bottom tab view.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelBottomTabViewSimulation(
    val ralrirelApps: List<RalrirelAppOnBottomSimulation>
)
