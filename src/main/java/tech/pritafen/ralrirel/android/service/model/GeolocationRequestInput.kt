/*
 * Carries the requested geolocation precision as a single immutable value.
 */
package tech.pritafen.ralrirel.android.service.model

data class GeolocationRequestInput(
    val precision: GeolocationPrecisionTypes,
)
