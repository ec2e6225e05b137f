package tech.pritafen.ralrirel.android.models

/**
 * Data class for 'extras' field
 */
data class Extras(
    val cid: String
)
