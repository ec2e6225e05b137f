/*
 * Names a storage key to remove; useSharedStorage defaults to false.
 */
package tech.pritafen.ralrirel.android.service.model

/**
 * useSharedStorage can still be passed as null, so callers must handle null as well as false.
 */
data class RemoveItemInput(
    val key: String,
    val useSharedStorage: Boolean? = false
)
