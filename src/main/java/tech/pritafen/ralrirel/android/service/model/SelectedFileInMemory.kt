/*
 * Holds a file's id, display name and content Uri as one immutable value.
 */
package tech.pritafen.ralrirel.android.service.model

import android.net.Uri

data class SelectedFileInMemory(
    val fileId: String,
    val fileName: String,
    val url: Uri
)
