/*
 * Turns tab items into pages, using the frame's fragment, then its custom fragment, then a blank
 * white one.
 */
package app.loader

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TabPagerAdapter(
    fm: FragmentManager,
    var items: Array<RalrirelTabViewActivityItem>
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        val frame = items[position].ralrirelAppFrame
        return frame.fragment
            ?: frame.customFragment
            ?: WhiteBackgroundFragment()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes a data-set change drop AppLoaderFragment pages and ask getItem
        // again; other pages are kept.
        return if (obj is AppLoaderFragment) POSITION_NONE else POSITION_UNCHANGED
    }
}
