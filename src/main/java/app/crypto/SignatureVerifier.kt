/*
 * Checks an ECDSA signature made over SHA-256 of the text's bytes, taking a Base64 signature and
 * an X.509 public key given as Base64, with or without PEM marker lines.
 */
package app.crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {
    fun verifySignature(
        text: String,
        signature: String,
        publicKey: String,
    ): Boolean {
        val signatureBytes = Base64.decode(signature.toByteArray(), Base64.DEFAULT)
        // Each regex removes a BEGIN or END marker line up to its end, so only the Base64 body is
        // left.
        val publicKeyWithoutPem =
            publicKey.replace(
                Regex("-----BEGIN.*"),
                "",
            ).replace(
                Regex("-----END.*"),
                "",
            )
        val publicKeyBytes = Base64.decode(publicKeyWithoutPem, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(publicKeyBytes)
        val keyFactory = KeyFactory.getInstance("EC")
        // This throws rather than returning false if the decoded bytes are not a valid X.509 EC
        // key.
        val publicKeyObject = keyFactory.generatePublic(keySpec)
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initVerify(publicKeyObject)
        sig.update(text.toByteArray())
        return sig.verify(signatureBytes)
    }
}
