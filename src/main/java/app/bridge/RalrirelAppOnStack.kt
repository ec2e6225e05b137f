/*
 * Holds an app's slug, optional workspace id and replaceable restoration JSON.
 */
package app.bridge

import com.google.gson.JsonObject

data class RalrirelAppOnStack @JvmOverloads constructor(
    val slug: String?,
    val workspaceId: String? = null,
    var restorationContext: JsonObject?
)
