package tech.pritafen.ralrirel.android.models

import com.google.gson.JsonObject

/**
 * Parameters for an open request. `slug` identifies the destination;
 * `initParams` and `restorationContext` are optional JSON bundles;
 * `replace` and `resetStack` are flags for how the destination is opened.
 */
data class OpenInput(
    val slug: String,
    val initParams: JsonObject? = null,
    val restorationContext: JsonObject? = null,
    val replace: Boolean = false,
    val resetStack: Boolean = false,
)
