/*
 * Shows, hides or switches the tabs of the bottom bar on the activity that the super app's runtime
 * holder currently holds. Both methods get the tab menu fragment from that activity before doing
 * anything else. Any failure is rethrown as a plain Exception whose message starts with the method
 * name.
 */
package app.bridge

import app.ralrirel.SuperAppInstance
import tech.pritafen.ralrirel.android.models.ChangeCurrentTabOptions
import tech.pritafen.ralrirel.android.service.model.BottomBarChangeTabInput
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

/**
 * Tab operations only work while the current activity is an RalrirelBottomTabViewActivity; every
 * other case throws.
 */
class BottomTabController(
    private val superApp: SuperAppInstance
) {

    fun changeVisibility(
        visible: Boolean
    ) {
        val currentActivity = this.superApp.runtimeHolder.activity
        if (currentActivity is RalrirelBottomTabViewActivity) {
            // A null fragment is reported with its own message, separate from the wrong-activity
            // case.
            val fragment = currentActivity.getTabMenuFragment()
                ?: throw Exception("changeVisibility.error.failedToGetRalrirelBottomTabView")

            try {
                fragment.changeVisibility(visible)
            } catch (e: Exception) {
                // Only the message of the fragment's exception is kept; its cause is not attached
                // to the new exception.
                throw Exception("changeVisibility.error: ${e.message}")
            }
        } else {
            throw Exception("changeVisibility.error.methodBeingUsedOutsideOfBottomBar")
        }
    }

    fun changeTab(
        bottomBarChangeTabInput: BottomBarChangeTabInput
    ) {
        val currentActivity = this.superApp.runtimeHolder.activity
        if (currentActivity is RalrirelBottomTabViewActivity) {
            val fragment = currentActivity.getTabMenuFragment()
                ?: throw Exception("changeTab.error.failedToGetRalrirelBottomTabView")

            // A null index ends the call quietly, with no error and no change to the selection.
            val index = bottomBarChangeTabInput.index?.toInt() ?: return

            try {
                // The old index is read before the new one is reported, so it can be put back if
                // the fragment fails to switch.
                val currentSelectedIndex = currentActivity.getSelectedIndex()
                val newIndexSelected = currentActivity.reportSelectedItem(index = index)
                // When reportSelectedItem returns false, the call stops without asking the
                // fragment to switch.
                if (!newIndexSelected) {
                    return
                }
                try {
                    fragment.changeCurrentTab(
                        ChangeCurrentTabOptions(
                            index = index
                        )
                    )
                } catch (e: Exception) {
                    // Restore the previous selection before reporting the failure.
                    currentActivity.reportSelectedItem(index = currentSelectedIndex)
                    // This rethrow is caught by the outer catch, so the caller gets
                    // "changeTab.error: " followed by the original message.
                    throw e
                }
            } catch (e: Exception) {
                // This also wraps failures from getSelectedIndex and reportSelectedItem, not just
                // from the fragment.
                throw Exception("changeTab.error: ${e.message}")
            }
        } else {
            throw Exception("changeTab.error.methodBeingUsedOutsideOfBottomBar")
        }
    }
}
