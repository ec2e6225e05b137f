/*
 * Ties each precision level to an Android permission: approximate to coarse location, precise to
 * fine location.
 */
package tech.pritafen.ralrirel.android.service.model

import android.Manifest

enum class GeolocationPrecisionTypes(val androidPermission : String){
    approximate(Manifest.permission.ACCESS_COARSE_LOCATION),
    precise(Manifest.permission.ACCESS_FINE_LOCATION);
}
