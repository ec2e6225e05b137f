/*
 * Names a file to open; shared is false unless given.
 */
package tech.pritafen.ralrirel.android.service.model

data class OpenFileInput(
    val fileName: String,
    val shared: Boolean = false,
)
