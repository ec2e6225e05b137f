/*
 * Holds an encoding label and the encoded file content as required strings.
 */
package tech.pritafen.ralrirel.android.service.model

data class EncodeOutput(
    val encoding: String,
    val fileEncoded: String
)
