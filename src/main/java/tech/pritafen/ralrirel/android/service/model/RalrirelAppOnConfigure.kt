/*
 * Holds setup values: slug and url are required, while an omitted slugAlias defaults to null and
 * an omitted development to false.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppOnConfigure (
    val slug: String,
    val url: String,
    val version: String?,
    val appGroup: AppGroupModel?,
    val splitTest: SplitTest?,
    val slugAlias: List<String>? = null,
    val development: Boolean? = false
)
