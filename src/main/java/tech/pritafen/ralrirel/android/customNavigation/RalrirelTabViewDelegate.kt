/*
 * Callbacks a tab UI uses to report the selected index and the safe-area height.
 */
package tech.pritafen.ralrirel.android.customNavigation

interface RalrirelTabViewDelegate {
    fun reportSelectedItem(idx: Int): Boolean

    fun reportSafeArea(height: Int)
}
