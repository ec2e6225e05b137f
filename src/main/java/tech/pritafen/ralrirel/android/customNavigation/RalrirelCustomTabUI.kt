/*
 * Custom tab UI contract: receives a delegate for callbacks, then reacts to scroll-direction,
 * visibility and tab-change requests.
 */
package tech.pritafen.ralrirel.android.customNavigation

import tech.pritafen.ralrirel.android.models.ChangeCurrentTabOptions
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel

interface RalrirelCustomTabUI {

    fun receiveDelegate(delegate: RalrirelTabViewDelegate)

    @Throws(Exception::class)
    fun scrollDirectionChanged(directionChangeInfos: ScrollDirectionChangedModel)

    @Throws(Exception::class)
    fun changeCurrentTab(changeCurrentTabOptions: ChangeCurrentTabOptions) {
        // Tab switching is optional; without an override every call throws this exception.
        throw Exception("changeTab.not.implemented")
    }

    @Throws(Exception::class)
    fun changeVisibility(show: Boolean)
}
