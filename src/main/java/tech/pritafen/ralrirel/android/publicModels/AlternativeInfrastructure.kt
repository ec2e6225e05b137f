/*
 * Holds one configuration endpoint string, which may be null.
 */
package tech.pritafen.ralrirel.android.publicModels

data class AlternativeInfrastructure(
    val configEndpoint: String?
)
