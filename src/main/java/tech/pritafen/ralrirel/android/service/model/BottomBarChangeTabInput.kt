/*
 * Carries a nullable tab index for switching the bottom bar tab.
 */
package tech.pritafen.ralrirel.android.service.model

data class BottomBarChangeTabInput(
    var index: Int?
)
