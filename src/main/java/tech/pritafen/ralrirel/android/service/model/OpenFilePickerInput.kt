/*
 * Optional file picker settings: allowed extensions, maximum size and multiple selection.
 */
package tech.pritafen.ralrirel.android.service.model

data class OpenFilePickerInput(
    val fileExtension: Array<String>?,
    val maxSize: Int?,
    val allowsMultipleSelection: Boolean?,
)
