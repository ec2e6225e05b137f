/*
 * Describes one multipart file by its raw bytes, file name, MIME type and form field name.
 */
package tech.pritafen.ralrirel.android.service.model

data class MultipartFileDescriptor(
    val data: ByteArray,
    val fileName: String,
    val mimeType: String,
    val fieldName: String
)
