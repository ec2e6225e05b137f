/*
 * Bundles a tab layout, its array of items and optional intent flags, which stay null unless
 * given.
 */
package tech.pritafen.ralrirel.android.publicModels

data class TabViewInput (
    val tabViewLayout : TabViewLayout,
    val tabViewItemList: Array<TabViewItem>,
    val intentFlags : Int? = null
)
