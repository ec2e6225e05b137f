/*
 * Describes a request to open by type, with an optional action and context. Only initParams is
 * var, so it can be set after the object is built.
 */
package tech.pritafen.ralrirel.android.models

import com.google.gson.JsonObject

data class OpenRalrirelAppIntent(
    val type: RalrirelAppOpenType,
    val action: String? = null,
    val context: String? = null,
    var initParams: JsonObject? = null
)
