package app.crypto

import java.security.MessageDigest

object DigestUtil {
    fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(text.toByteArray())

        // Convert to hex string using the custom byte formatter
        return hash.joinToString(separator = "", transform = HexByteFormatter.hexFormatter)
            .take(32) // Truncate to the first 32 characters
    }
}
