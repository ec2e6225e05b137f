/*
 * Pairs a track string with an artist string, both required and non-null.
 */
package tech.pritafen.ralrirel.android.service.model

data class MediaSessionStartInput(
    val track: String,
    val artist: String,
)
