/*
 * Carries a published mini app's id, name, slug and url, all as strings.
 */
package tech.pritafen.ralrirel.android.service.model

data class MiniAppPublishedResponseDTO(
    val id: String,
    val name: String,
    val slug: String,
    val url: String
)
