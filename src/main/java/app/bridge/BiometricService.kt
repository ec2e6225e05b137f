/*
 * Checks for strong biometrics and runs a BiometricPrompt as a suspending call for one
 * SuperAppInstance. Every method looks up the instance's state through StateRecovery by instanceId
 * to reach an Android context and, for prompting, its loader fragment. authenticate first calls
 * checkBiometricStatus and returns a FAILURE output without prompting unless the status is
 * AVAILABLE. Otherwise it builds PromptInfo from the input, attaches a BiometricAuthCallback that
 * holds the continuation, and shows the prompt. The three lateinit fields are overwritten on every
 * authenticate call that gets past its checks.
 */
package app.bridge

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateInput
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateOutput
import tech.pritafen.ralrirel.android.service.model.BiometricCheckStatus
import tech.pritafen.ralrirel.android.service.model.BiometricCheckStatusOutput
import tech.pritafen.ralrirel.android.service.model.BiometricResult

class BiometricService(
    private val superApp: SuperAppInstance
) {
    /**
     * These fields are assigned only inside authenticate and read only there, so between calls
     * they hold the last prompt's setup.
     */
    private lateinit var executor: java.util.concurrent.Executor
    private lateinit var promptInfo: androidx.biometric.BiometricPrompt.PromptInfo
    private lateinit var biometricPrompt: BiometricPrompt

    /**
     * Maps canAuthenticate onto three statuses: success gives AVAILABLE, no hardware or
     * unsupported gives NOT_SUPPORTED, and every other code, such as none enrolled, gives
     * UNAVAILABLE.
     */
    fun checkBiometricStatus(): BiometricCheckStatusOutput {
        val machine =
            StateRecovery.getOrCreateContext(superApp.instanceId)
        val context = machine.getAndroidContext()
        val biometricManager = BiometricManager.from(context)

        // Only BIOMETRIC_STRONG is queried here, whatever fallback authenticate is later asked to
        // allow.
        val allowedAuthenticators =
            BIOMETRIC_STRONG

        val status =
            when (
                biometricManager.canAuthenticate(
                    allowedAuthenticators
                )
            ) {

                BiometricManager.BIOMETRIC_SUCCESS ->
                    BiometricCheckStatus.AVAILABLE

                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                    BiometricCheckStatus.NOT_SUPPORTED

                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                    BiometricCheckStatus.UNAVAILABLE

                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED ->
                    BiometricCheckStatus.NOT_SUPPORTED

                else ->
                    BiometricCheckStatus.UNAVAILABLE
            }

        return BiometricCheckStatusOutput(
            status = status
        )
    }

    /**
     * Suspends until the prompt reports back. Returns FAILURE with the status when biometrics are
     * not available, and resumes with an exception when prompt text or the loader fragment is
     * missing.
     */
    suspend fun authenticate(
        input: BiometricAuthenticateInput
    ): BiometricAuthenticateOutput {
        val machine =
            StateRecovery.getOrCreateContext(superApp.instanceId)
        val status = checkBiometricStatus().status

        if (status !== BiometricCheckStatus.AVAILABLE) {
            return BiometricAuthenticateOutput(
                BiometricResult.FAILURE,
                status
            )
        }

        // A cancellable continuation is used so that BiometricAuthCallback can check isActive
        // before it resumes.
        return suspendCancellableCoroutine { continuation ->

            val promptInput =
                input.android?.promptInfo

            val title = promptInput?.title
            val subtitle = promptInput?.subtitle
            val cancelButton = promptInput?.cancelButton

            // All three texts are required even with device-credential fallback, where the cancel
            // text is never used.
            if (
                promptInput == null ||
                title == null ||
                subtitle == null ||
                cancelButton == null
            ) {
                continuation.resumeWith(
                    Result.failure(
                        Exception(
                            "BiometricsServiceError.promptInputRequired"
                        )
                    )
                )
                // Leaves the block so that no prompt is built after the continuation has already
                // been resumed.
                return@suspendCancellableCoroutine
            }

            val promptBuilder =
                androidx.biometric.BiometricPrompt.PromptInfo.Builder()

            // Prompt callbacks are delivered on the main thread of the instance's Android context.
            executor =
                ContextCompat.getMainExecutor(
                    machine.getAndroidContext()
                )

            promptBuilder
                .setTitle(title)
                .setSubtitle(subtitle)

            // With DEVICE_CREDENTIAL allowed, the system supplies its own way out and a negative
            // button must not be set. Without it, BiometricPrompt requires negative button text.
            if (input.useDevicePasswordAsFallback == true) {

                promptBuilder.setAllowedAuthenticators(
                    BIOMETRIC_STRONG or
                            DEVICE_CREDENTIAL
                )

            } else {

                promptBuilder
                    .setAllowedAuthenticators(
                        BIOMETRIC_STRONG
                    )
                    .setNegativeButtonText(
                        cancelButton
                    )
            }

            promptInfo = promptBuilder.build()

            // Starts empty; the callback sets result, and detail on error, only when the prompt
            // reports back.
            val output = BiometricAuthenticateOutput()

            // Without a fragment state there is no screen to show a prompt on, so the call fails
            // instead of reusing an earlier prompt, whose callback holds an earlier continuation.
            machine.loaderFragment?.let { fragment ->

                biometricPrompt =
                    BiometricPrompt(
                        fragment,
                        executor,
                        BiometricAuthCallback(
                            continuation,
                            output
                        )
                    )
            } ?: run {
                continuation.resumeWith(
                    Result.failure(
                        Exception(
                            "BiometricsServiceError.fragmentNotAvailable"
                        )
                    )
                )
                return@suspendCancellableCoroutine
            }

            // The coroutine stays suspended until BiometricAuthCallback resumes it or the caller
            // cancels.
            biometricPrompt.authenticate(promptInfo)
        }
    }
}
