/*
 * Authentication output whose result and free-form detail both default to null.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricAuthenticateOutput(
    var result: BiometricResult? = null,
    var detail: Any? = null
)
