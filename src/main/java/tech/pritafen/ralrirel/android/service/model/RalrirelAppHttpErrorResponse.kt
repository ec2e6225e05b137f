package tech.pritafen.ralrirel.android.service.model

import com.google.gson.annotations.Expose

/**
 * Represents an HTTP error response for an Ralrirel application.
 *
 * @property data The data associated with the response, which can be of any type. May be null.
 * @property status The HTTP status code of the response.
 * @property headers A map containing the HTTP headers of the response.
 */
data class RalrirelAppHttpErrorResponse(
    @Expose
    val data: Any?,
    @Expose
    val status: Int,
    @Expose
    val headers: Map<String, String>,
)
