/*
 * Wraps the prompt info that biometric authentication input carries.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricConfigs(
    var promptInfo: BiometricPromptInfo
)
