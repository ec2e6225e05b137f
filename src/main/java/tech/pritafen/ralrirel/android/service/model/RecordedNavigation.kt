/*
 * Holds a recorded navigation's URL, which may be null.
 */
package tech.pritafen.ralrirel.android.service.model

data class RecordedNavigation(
    val url: String?
)
