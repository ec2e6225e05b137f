/*
 * Wraps the domains to pin; as an array, equality compares references.
 */
package tech.pritafen.ralrirel.android.publicModels

data class CertificatePinningConfig(
    val urls: Array<CertificatePinningDomain>
)
