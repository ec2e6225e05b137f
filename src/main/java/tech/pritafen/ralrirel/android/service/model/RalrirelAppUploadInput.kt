/*
 * Describes an upload to url using method, where file and the multipart parts may each be null.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppUploadInput(
    val url: String,
    val method: HttpMethod,
    val file: RalrirelFile?,
    val multipartData: List<UploadInputModelForMultipart>?,
)
