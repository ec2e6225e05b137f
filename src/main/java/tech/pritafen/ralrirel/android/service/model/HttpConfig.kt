/*
 * Holds optional request headers as a Gson JSON element and an optional timeout.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonElement

data class HttpConfig(
    val headers: JsonElement? = null,
    val timeout: Long? = null
)
