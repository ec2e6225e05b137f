/*
 * Pairs a check status with a type that defaults to Biometric.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricCheckStatusOutput(
    var type: BiometricType? = BiometricType.Biometric,
    var status: BiometricCheckStatus
)
