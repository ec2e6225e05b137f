/*
 * Turns a possibly null Location into the continuation's result: a two-entry map keyed latitude
 * and longitude, or a fixed error when the fused provider returned no location.
 */
package app.bridge

import android.location.Location
import kotlin.coroutines.Continuation

class LocationResumer(
    private val continuation: Continuation<Map<String, Double>>
) : Function1<Location?, Unit> {

    override fun invoke(location: Location?) {
        if (location != null) {
            val result = mapOf<String, Double>(
                "latitude" to location.latitude,
                "longitude" to location.longitude
            )
            continuation.resumeWith(Result.success<Map<String, Double>>(result))
        } else {
            continuation.resumeWith(Result.failure(Exception("Ralrirel.GeolocationService.cannot.get.location")))
        }
    }
}
