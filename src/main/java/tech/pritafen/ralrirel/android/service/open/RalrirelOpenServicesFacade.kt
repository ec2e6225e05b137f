/*
 * Groups the open services for callers; make builds the biometric service against the given super
 * app instance.
 */
package tech.pritafen.ralrirel.android.service.open

import app.ralrirel.SuperAppInstance

class RalrirelOpenServicesFacade(
    val biometricService: OpenBiometricService
) {
    companion object {
        internal fun make(
            superApp: SuperAppInstance
        ): RalrirelOpenServicesFacade {
            return RalrirelOpenServicesFacade(OpenBiometricService.make(superApp))
        }
    }
}
