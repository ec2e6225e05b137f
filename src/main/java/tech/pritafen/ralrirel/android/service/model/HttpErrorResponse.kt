/*
 * Describes a failed HTTP response: nullable body text, status code and headers map.
 */
package tech.pritafen.ralrirel.android.service.model

data class HttpErrorResponse(
    val data: String?,
    val status: Int,
    val headers: Map<String, String>
)
