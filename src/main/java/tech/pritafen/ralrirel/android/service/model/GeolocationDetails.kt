/*
 * Carries only a precision level, the same shape as the check input.
 */
package tech.pritafen.ralrirel.android.service.model

data class GeolocationDetails(
    val precision: GeolocationPrecisionTypes
)
