package tech.pritafen.ralrirel.android.service.model

/**
 * Data class representing the input for a deep link.
 *
 * @property url The URL of the deep link. This can be null if no URL is provided.
 */
data class DeeplinkInput(
    val url: String?,
)
