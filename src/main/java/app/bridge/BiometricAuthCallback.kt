/*
 * Bridges a BiometricPrompt outcome into a suspended coroutine: each of the two overridden
 * callbacks fills the shared output object with a result and resumes the continuation once. Both
 * first check that the continuation is still active, so a callback arriving after cancellation or
 * after an earlier resume changes nothing.
 */
package app.bridge

import androidx.biometric.BiometricPrompt
import kotlinx.coroutines.CancellableContinuation
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateOutput
import tech.pritafen.ralrirel.android.service.model.BiometricResult

class BiometricAuthCallback(
    private val continuation: CancellableContinuation<BiometricAuthenticateOutput>,
    private val output: BiometricAuthenticateOutput
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationError(
        errorCode: Int,
        errString: CharSequence
    ) {
        super.onAuthenticationError(errorCode, errString)

        if (!continuation.isActive) {
            return
        }

        output.result = BiometricResult.FAILURE
        output.detail = errString

        // An error resumes with a success that carries FAILURE and the error text, not with an
        // exception.
        continuation.resumeWith(Result.success(output))
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)

        if (!continuation.isActive) {
            return
        }

        output.result = BiometricResult.SUCCESS
        continuation.resumeWith(Result.success(output))
    }
}
