/*
 * Kinds of biometric check; only one kind, Biometric, is defined.
 */
package tech.pritafen.ralrirel.android.service.model

enum class BiometricType {
    Biometric,
}
