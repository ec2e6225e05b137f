/*
 * Carries a key, a value that defaults to empty, and a nullable storage flag defaulting to false.
 */
package tech.pritafen.ralrirel.android.service.model

data class SetItemInput(
    val key: String,
    val value: String = "",
    val useSharedStorage: Boolean? = false
)
