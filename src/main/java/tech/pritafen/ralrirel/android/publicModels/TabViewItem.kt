/*
 * Describes one tab item. Each of its three fields is optional and defaults to null.
 */
package tech.pritafen.ralrirel.android.publicModels

data class TabViewItem (
    val runInput: RunInput? = null,
    val fragment: RalrirelTabViewItemCustomFragment? = null,
    val customAction: TabViewItemCustomAction? = null,
)
