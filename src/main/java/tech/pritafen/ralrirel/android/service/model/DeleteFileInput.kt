/*
 * Names a file to delete; shared defaults to false when omitted.
 */
package tech.pritafen.ralrirel.android.service.model

data class DeleteFileInput(
    val fileName: String,
    val shared: Boolean = false,
)
