/*
 * Holds an optional url and optional text; either or both may be null.
 */
package tech.pritafen.ralrirel.android.service.model

data class ShareInput(
    val url: String?,
    val text: String?
)
