/*
 * Environment setup result: application and environment are required, and the app list and JSON
 * config default to null.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonObject

data class ConfigureRalrirelEnvironmentResponse(
    val application: String,
    val environment: String,
    val apps: List<RalrirelAppOnConfigure>? = null,
    val config: JsonObject? = null
)
