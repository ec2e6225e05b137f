/*
 * Pairs a file name with a sharing flag that defaults to false.
 */
package tech.pritafen.ralrirel.android.service.model

data class ShareFileInput(
    val fileName: String,
    val shared: Boolean = false
)
