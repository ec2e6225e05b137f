/*
 * Converts a public RunInput into an InternalRunInput. It copies the context, workspace id, slug
 * and intent flags unchanged, and rebuilds initParams as a Gson JsonObject.
 */
package tech.pritafen.ralrirel.android.models

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import tech.pritafen.ralrirel.android.publicModels.RunInput

/**
 * initParams is a var, so it can be replaced after construction.
 */
data class InternalRunInput(
    val context: Context,
    val workspaceId: String? = null,
    val slug: String? = null,
    var initParams: JsonObject? = null,
    val intentFlags: Int? = null
) {
    companion object {
        fun fromRunInput(runInput: RunInput): InternalRunInput {
            return InternalRunInput(
                workspaceId = runInput.workspaceId,
                slug = runInput.slug,
                context = runInput.context,
                initParams = if (runInput.initParams?.toString()?.isNotBlank() == true) {
                    // Stringifies initParams and parses it again, so asJsonObject throws if that
                    // text does not parse to a JSON object.
                    JsonParser.parseString(runInput.initParams?.toString()).asJsonObject
                } else {
                    // A null initParams, or one whose text is blank, leaves initParams null.
                    null
                },
                intentFlags = runInput.intentFlags
            )
        }
    }

}
