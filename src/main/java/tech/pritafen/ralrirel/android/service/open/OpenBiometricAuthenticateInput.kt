/*
 * Caller input for authentication; the fallback flag defaults to false yet stays nullable.
 */
package tech.pritafen.ralrirel.android.service.open

import tech.pritafen.ralrirel.android.service.model.BiometricPromptInfo

data class OpenBiometricAuthenticateInput(
    var useDevicePasswordAsFallback: Boolean? = false,
    var promptInfo: BiometricPromptInfo,
)
