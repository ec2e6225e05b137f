/*
 * Wraps the single precision level given as input to a geolocation check.
 */
package tech.pritafen.ralrirel.android.service.model

data class GeolocationCheckInput(
    val precision: GeolocationPrecisionTypes
)
