/*
 * Gives fragment-based custom tab UIs the changeCurrentTab behaviour from RalrirelCustomTabUI.
 */
package tech.pritafen.ralrirel.android.customNavigation

import androidx.fragment.app.Fragment
import tech.pritafen.ralrirel.android.models.ChangeCurrentTabOptions

abstract class RalrirelCustomAbstractTabUI: Fragment(), RalrirelCustomTabUI {
    /**
     * Change current TabView
     */
    @Throws(Exception::class)
    override fun changeCurrentTab(changeCurrentTabOptions: ChangeCurrentTabOptions) {
        // The qualified super call picks the interface's default implementation.
        super<RalrirelCustomTabUI>.changeCurrentTab(changeCurrentTabOptions)
    }

}
