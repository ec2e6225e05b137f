/*
 * Gson deserializer that accepts only JSON string primitives as String values. Numbers and
 * booleans fail as another type, and null, arrays and objects fail as no value.
 */
package app.support

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class StringTypeAdapter : JsonDeserializer<String> {
    companion object {
        /**
         * type and context are accepted but not consulted.
         */
        fun readString(json: JsonElement, type: Type, context: JsonDeserializationContext): String {
            if (json.isJsonPrimitive) {
                val primitive = json.asJsonPrimitive
                if (primitive.isString)
                    return primitive.asString
                else
                    throw JsonParseException("string.required.but.other.type.found: $primitive")
            }
            else
                throw JsonParseException("string.required.but.no.value.found")
        }
    }

    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext?
    ): String {
        // context is force-unwrapped, so a null context throws NullPointerException before
        // readString runs.
        return readString(json, type, context!!)
    }
}
