/*
 * Holds mutable request headers; each instance gets its own new empty JsonObject by default.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject

data class HttpErrorRequest(
    var headers: JsonElement = JsonObject()
)
