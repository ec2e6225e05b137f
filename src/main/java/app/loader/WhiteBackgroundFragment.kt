/*
 * Fragment whose view is an empty white FrameLayout, used by TabPagerAdapter when a frame has no
 * fragment.
 */
package app.loader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class WhiteBackgroundFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = FrameLayout(requireContext())
        root.setBackgroundColor(android.graphics.Color.WHITE)
        return root
    }
}
