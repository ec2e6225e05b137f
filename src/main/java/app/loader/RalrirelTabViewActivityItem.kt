/*
 * Tab entry: optional machine plus the frame TabPagerAdapter takes fragments from.
 */
package app.loader

import tech.pritafen.ralrirel.android.RalrirelMachine

data class RalrirelTabViewActivityItem(
    val ralrirelMachine: RalrirelMachine?,
    val ralrirelAppFrame: AppFrame
)
