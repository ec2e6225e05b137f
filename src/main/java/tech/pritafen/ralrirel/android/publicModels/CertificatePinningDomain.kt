/*
 * Pairs one domain name with its array of public key hashes.
 */
package tech.pritafen.ralrirel.android.publicModels

data class CertificatePinningDomain(
    val domain: String,
    val publicKeyHashes: Array<String>
)
