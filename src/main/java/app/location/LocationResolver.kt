/*
 * Sealed contract for resolving location access: implementations request permissions through the
 * activity and report the outcome as a GeolocationResponse.
 */
package app.location

import app.loader.BasePlayerActivity
import tech.pritafen.ralrirel.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.ralrirel.android.service.model.GeolocationResponse

sealed interface LocationResolver {
    suspend fun resolveLocation(activity: BasePlayerActivity, precision: GeolocationPrecisionTypes): GeolocationResponse
}
