/*
 * Argument bundle with JSON data, a slug, a UI Context, the open-services facade, and the
 * executing app's slug and version.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.content.Context
import org.json.JSONObject
import tech.pritafen.ralrirel.android.service.open.RalrirelOpenServicesFacade

data class SharedMethodParams(
        val data: JSONObject,
        val slug: String,
        val androidUIContext: Context,
        val openServices: RalrirelOpenServicesFacade,
        val ralrirelAppExecutingMethod: RalrirelAppExecutingMethod
)
