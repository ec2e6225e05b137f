/*
 * Holds one group identifier as an immutable data value.
 */
package tech.pritafen.ralrirel.android.service.model

data class AppGroupModel(
    val id: String
)
