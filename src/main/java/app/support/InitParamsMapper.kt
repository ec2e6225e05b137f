/*
 * Converts a URL query string into a Gson JsonObject of string keys and values by serializing a
 * Map and reparsing it.
 */
package app.support

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import tech.pritafen.ralrirel.android.utils.JsonUtils

object InitParamsMapper {
    fun parseQuery(query: String?): JsonObject? {
        if (query.isNullOrEmpty()) {
            return null
        }
        // Example: "a=1&b" gives {"a":"1","b":"b"}, because first and last coincide for a one-part
        // split; for repeated keys the last value wins.
        val parsedQuery = query
            .split("&")
            .map { it: String -> it.split("=") }
            .associate { it.first() to it.last() }
        val parsed = JsonUtils.getBaseGson().toJson(parsedQuery)
        return JsonParser.parseString(parsed).asJsonObject
    }
}
