/*
 * Lists the three statuses a biometric availability check can report.
 */
package tech.pritafen.ralrirel.android.service.model

enum class BiometricCheckStatus {
    AVAILABLE,
    UNAVAILABLE,
    NOT_SUPPORTED,
}
