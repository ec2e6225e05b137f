/*
 * Describes an app to open: its slug, URL, version and open type, plus optional init params and
 * app group.
 */
package tech.pritafen.ralrirel.android.models

import com.google.gson.JsonElement
import tech.pritafen.ralrirel.android.service.model.AppGroupModel

data class RalrirelAppContext(
    val slug: String,
    val url: String,
    val version: String,
    val openType: RalrirelAppOpenType,
    val initParams: JsonElement? = null,
    val appGroup: AppGroupModel? = null
)
