/*
 * Holds the top and bottom insets as Ints; there are no side insets.
 */
package tech.pritafen.ralrirel.android.models

data class SafeAreaInsets(val top: Int, val bottom: Int)
