/*
 * Wraps a list of SplitVersion entries, each with a weight, url and version.
 */
package tech.pritafen.ralrirel.android.service.model

data class SplitTest(
    val versions: List<SplitVersion>
)
