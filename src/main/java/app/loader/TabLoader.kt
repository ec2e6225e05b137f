/*
 * Runs an app into a frame through the machine and stores the resulting fragment in the tab list
 * at tabIndex. It then gives the whole list to the ViewPager's adapter and refreshes it. Any
 * exception along the way is logged and swallowed.
 */
package app.loader

import android.util.Log
import androidx.viewpager.widget.ViewPager
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity
import tech.pritafen.ralrirel.ralrirel_android.R

/**
 * Suspending helper that loads an RalrirelApp tab and updates the ViewPager.
 */
internal suspend fun loadTab(
    machine: RalrirelMachine,
    input: RunInput,
    tabs: RalrirelTabViewActivityInput,
    tabIndex: Int,
    activity: RalrirelBottomTabViewActivity
) {
    try {
        val result = machine.runInFrame(input)
        // An out-of-range tabIndex throws here, and the catch below handles it before the pager is
        // touched.
        tabs.itemList[tabIndex].ralrirelAppFrame.fragment = result.fragment

        val viewPager = activity.findViewById<ViewPager>(R.id.viewPager)
        val adapter = viewPager.adapter as TabPagerAdapter
        adapter.items = tabs.itemList
        adapter.notifyDataSetChanged()
    } catch (e: Exception) {
        Log.e("BottomTabViewActivity", "processTabsWithError", e)
    }
}
