/*
 * Wraps the single RalrirelCustomAbstractTabUI value that a tab view layout holds.
 */
package tech.pritafen.ralrirel.android.publicModels

import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomAbstractTabUI

data class TabViewLayout (val menuFragment : RalrirelCustomAbstractTabUI)
