/*
 * Carries a single shared flag for listing files, false by default.
 */
package tech.pritafen.ralrirel.android.service.model

data class ListFileInput(
    val shared: Boolean = false
)
