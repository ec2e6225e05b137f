/*
 * Two-valued outcome of a biometric check: success or failure.
 */
package tech.pritafen.ralrirel.android.service.model

enum class BiometricResult {
    SUCCESS,
    FAILURE
}
