/*
 * Holds a namespace, method name and Gson JSON args, each nullable and defaulting to null.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonElement

data class DynamicMethodCallParam(
    val namespace : String? = null,
    val methodName : String? = null,
    val args : JsonElement? = null,
)
