/*
 * Describes one multipart field by name, with an optional string value and an optional
 * RalrirelFile.
 */
package tech.pritafen.ralrirel.android.service.model

data class UploadInputModelForMultipart(val field: String, val value: String?, val file: RalrirelFile?)
