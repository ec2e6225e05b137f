/*
 * Identifies a stored item by key; the shared-storage flag defaults to false but also accepts
 * null.
 */
package tech.pritafen.ralrirel.android.service.model

data class GetItemInput (
    val key: String,
    val useSharedStorage: Boolean? = false,
)
