/*
 * Holds one version entry: an integer weight, a url and a version string.
 */
package tech.pritafen.ralrirel.android.service.model

data class SplitVersion(
    val weight: Int,
    val url: String,
    val version: String,
)
