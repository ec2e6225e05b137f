/*
 * Builds a bottom tab bar from the simulation's list of apps and starts it on the given machine.
 * Each app gives one tab item that runs it by slug and one title for BottomTabUI, and both go into
 * a single TabViewInput passed to the tab view's run.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.customNavigation.RalrirelBottomTabView
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.publicModels.TabViewInput
import tech.pritafen.ralrirel.android.publicModels.TabViewItem
import tech.pritafen.ralrirel.android.publicModels.TabViewLayout
import tech.pritafen.ralrirel.android.service.model.RalrirelBottomTabViewSimulation

class BottomTabSetup(
    private val machine: RalrirelMachine,
    private val simulation: RalrirelBottomTabViewSimulation,
    private val context: Context
) {
    suspend fun setup() {
        val ralrirelBottomTabView = RalrirelBottomTabView(machine)
        // Tab items and frame titles are both built from ralrirelApps in the same order, so the item
        // at each index matches the title at that index.
        val items = simulation.ralrirelApps.map { ralrirelApp ->
            TabViewItem(
                runInput = RunInput(context, slug = ralrirelApp.slug),
            )
        }
        // The titles are copied into a new ArrayList, which is the list type BottomTabUI takes
        // here.
        val frame = BottomTabUI(ArrayList(simulation.ralrirelApps.map { it.title }))
        // Items are passed as an array, along with the standard Android flag that turns off
        // activity transition animation.
        ralrirelBottomTabView.run(
            TabViewInput(
                TabViewLayout(frame),
                items.toTypedArray(),
                Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        )
    }
}
