/*
 * Holds nullable title, subtitle and cancel-button text for a biometric prompt.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricPromptInfo(var title: String?, var subtitle: String?, var cancelButton: String?)
