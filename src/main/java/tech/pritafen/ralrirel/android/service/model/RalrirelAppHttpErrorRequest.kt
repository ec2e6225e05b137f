package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose

/**
 * Represents an HTTP request error, including headers of the request.
 *
 * @property headers The headers of the HTTP request, represented as a JsonElement.
 *                   Defaults to an empty JsonObject if not provided.
 */
data class RalrirelAppHttpErrorRequest(
    @Expose
    var headers: JsonElement = JsonObject() // Initialize with an empty JsonObject
)
