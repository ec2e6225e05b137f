/*
 * Describes one file by id, name, integer size, MIME type, nullable origin and shared flag.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelFile(
    val fileId: String,
    val fileName: String,
    val size: Int,
    val mimeType: String,
    val origin: FileOriginEnum?,
    val shared: Boolean
)
