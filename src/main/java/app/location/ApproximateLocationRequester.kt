/*
 * Requests the permission tied to the requested precision and maps the result to a coarse-location
 * GeolocationResponse. A grant yields GRANTED with approximate details. A refusal yields DENIED or
 * BLOCKED, decided by Android's rationale check.
 */
package app.location

import androidx.core.app.ActivityCompat
import app.loader.BasePlayerActivity
import tech.pritafen.ralrirel.android.service.model.GeolocationDetails
import tech.pritafen.ralrirel.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.ralrirel.android.service.model.GeolocationResponse
import tech.pritafen.ralrirel.android.service.model.GeolocationStatus

class ApproximateLocationRequester : LocationResolver {
    override suspend fun resolveLocation(
        activity: BasePlayerActivity,
        precision: GeolocationPrecisionTypes
    ): GeolocationResponse {
        val results = activity.requestPermissions(listOf(precision.androidPermission)).invoke()
        // A key missing from the result map counts as not granted.
        val approximatePermission = results[GeolocationPrecisionTypes.approximate.androidPermission] ?: false
        return if (approximatePermission) {
            val details = GeolocationDetails(GeolocationPrecisionTypes.approximate)
            GeolocationResponse(GeolocationStatus.GRANTED, details)
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, precision.androidPermission)) {
            GeolocationResponse(GeolocationStatus.DENIED, null)
        } else {
            GeolocationResponse(GeolocationStatus.BLOCKED, null)
        }
    }
}
