/*
 * Carries mini-app data that consists of a single slug string.
 */
package tech.pritafen.ralrirel.android.service.model

data class MiniAppDataDTO(
    val slug: String
)
