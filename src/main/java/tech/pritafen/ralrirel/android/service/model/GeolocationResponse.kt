/*
 * Pairs a geolocation status with details that may be null.
 */
package tech.pritafen.ralrirel.android.service.model

data class GeolocationResponse(
    val status: GeolocationStatus,
    val details: GeolocationDetails?
)
