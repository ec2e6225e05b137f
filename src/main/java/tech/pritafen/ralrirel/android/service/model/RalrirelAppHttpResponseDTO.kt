/*
 * Holds an HTTP response's status code, status text, untyped body and optional header map.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppHttpResponseDTO(
    val data: Any?,
    val status: Int,
    val statusText: String,
    val headers: Map<String, String>?
)
