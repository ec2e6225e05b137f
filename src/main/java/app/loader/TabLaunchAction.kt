/*
 * Adapts a tab into a no-argument callback. When invoked, it reads the run input from the tab's
 * fragment and the machine from the tab item. If both are present, it starts loadTab on the main
 * dispatcher and returns without waiting for it.
 */
package app.loader

import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

/**
 * Creates a launch function that loads the RalrirelApp inside the tab's fragment frame.
 */
internal class TabLaunchAction(
    val fragment: Fragment,
    val tab: RalrirelTabViewActivityItem,
    val tabs: RalrirelTabViewActivityInput,
    val tabIndex: Int,
    val activity: RalrirelBottomTabViewActivity
) : () -> Unit {

    override fun invoke() {
        // An unchecked cast, so a fragment of any other type throws ClassCastException here.
        val appFragment = fragment as AppLoaderFragment
        val input = appFragment.runInput
        if (input == null) return

        val machine = tab.ralrirelMachine ?: return

        CoroutineScope(Dispatchers.Main).launch {
            loadTab(machine, input, tabs, tabIndex, activity)
        }
    }
}
