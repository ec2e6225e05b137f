/*
 * Requests the permission for the requested precision together with the approximate one in a
 * single prompt, then maps the pair of results to a response. If both are granted, the result is
 * GRANTED with precise details. If only approximate is granted, the result is LIMITED with
 * approximate details. If neither is granted, the result is DENIED or BLOCKED, depending on
 * whether a rationale may still be shown.
 */
package app.location

import androidx.core.app.ActivityCompat
import app.loader.BasePlayerActivity
import tech.pritafen.ralrirel.android.service.model.GeolocationDetails
import tech.pritafen.ralrirel.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.ralrirel.android.service.model.GeolocationResponse
import tech.pritafen.ralrirel.android.service.model.GeolocationStatus

class PreciseLocationRequester : LocationResolver {
    override suspend fun resolveLocation(
        activity: BasePlayerActivity,
        precision: GeolocationPrecisionTypes
    ): GeolocationResponse {
        // Requesting the approximate permission alongside is what lets the LIMITED branch below
        // occur when only coarse access is granted.
        val results = activity.requestPermissions(
            listOf(
                precision.androidPermission,
                GeolocationPrecisionTypes.approximate.androidPermission
            )
        ).invoke()
        val approximatePermission = results[GeolocationPrecisionTypes.approximate.androidPermission] ?: false
        val precisePermission = results[GeolocationPrecisionTypes.precise.androidPermission] ?: false
        return if (precisePermission && approximatePermission) {
            val details = GeolocationDetails(GeolocationPrecisionTypes.precise)
            GeolocationResponse(GeolocationStatus.GRANTED, details)
        } else if (!precisePermission && approximatePermission) {
            val details = GeolocationDetails(GeolocationPrecisionTypes.approximate)
            GeolocationResponse(GeolocationStatus.LIMITED, details)
        } else if (!precisePermission && !approximatePermission && ActivityCompat.shouldShowRequestPermissionRationale(activity, precision.androidPermission)) {
            GeolocationResponse(GeolocationStatus.DENIED, null)
        } else {
            GeolocationResponse(GeolocationStatus.BLOCKED, null)
        }
    }
}
