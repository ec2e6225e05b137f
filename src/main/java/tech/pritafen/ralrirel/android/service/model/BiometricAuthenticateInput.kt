/*
 * Input for biometric authentication, with device-password fallback defaulting to false.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricAuthenticateInput(
    var useDevicePasswordAsFallback: Boolean? = false,
    var android: BiometricConfigs?,
)
