/*
 * Exposes status checks and authentication by forwarding each call to the biometric service of a
 * weakly held super app instance. The instance must be set through make before use, because both
 * methods go through requireSuperApp, which throws once the reference is absent or collected.
 */
package tech.pritafen.ralrirel.android.service.open

import app.ralrirel.SuperAppInstance
import java.lang.ref.WeakReference
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateInput
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateOutput
import tech.pritafen.ralrirel.android.service.model.BiometricCheckStatusOutput
import tech.pritafen.ralrirel.android.service.model.BiometricConfigs

class OpenBiometricService: RalrirelOpenService() {
    fun checkStatus(): BiometricCheckStatusOutput {
        return requireSuperApp().superAppService.biometricService.checkBiometricStatus()
    }

    suspend fun authenticate(input: OpenBiometricAuthenticateInput): BiometricAuthenticateOutput {
        // Repackages the flat input into the nested shape, placing the prompt info under the
        // Android configs.
        val authenticateInput = BiometricAuthenticateInput(
            useDevicePasswordAsFallback = input.useDevicePasswordAsFallback,
            android = BiometricConfigs(
                promptInfo = input.promptInfo
            )
        )
        return requireSuperApp()
            .superAppService.biometricService.authenticate(authenticateInput)
    }

    companion object {
        internal fun make(
            superApp: SuperAppInstance
        ): OpenBiometricService {
            return OpenBiometricService().apply {
                this.superApp = WeakReference(superApp)
            }
        }
    }
}
