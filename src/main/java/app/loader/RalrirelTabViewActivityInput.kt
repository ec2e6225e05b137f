/*
 * Pairs a tab layout with the array of tab items to show.
 */
package app.loader

import tech.pritafen.ralrirel.android.publicModels.TabViewLayout

data class RalrirelTabViewActivityInput(
    val layout: TabViewLayout,
    val itemList: Array<RalrirelTabViewActivityItem>
)
