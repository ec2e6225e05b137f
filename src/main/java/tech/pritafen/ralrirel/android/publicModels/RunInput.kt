/*
 * Run arguments with a required Context; every other field defaults to null, and only initParams
 * is var.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.content.Context
import org.json.JSONObject

data class RunInput(
    val context: Context,
    val workspaceId: String? = null,
    val slug: String? = null,
    var initParams: JSONObject? = null,
    val intentFlags: Int? = null
)
