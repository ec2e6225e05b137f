/*
 * Reports and requests location permission state and fetches one current position for a
 * SuperAppInstance. Each public method resolves the instance's UI context through StateRecovery
 * and checks isProviderEnabled first, answering UNAVAILABLE or throwing when location is off.
 * checkPermissions turns the two Android location permissions plus the rationale flag into
 * GRANTED, LIMITED, DENIED or BLOCKED. requestLocation hands the real request to a
 * precision-specific LocationResolver. getCurrentLocation gates on checkPermissions, then suspends
 * on a fused-location task whose listeners resume it with a latitude/longitude map or an
 * exception.
 */
package app.bridge

import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance
import app.loader.BasePlayerActivity
import app.location.ApproximateLocationRequester
import app.location.LocationResolver
import app.location.PreciseLocationRequester
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.suspendCoroutine
import tech.pritafen.ralrirel.android.service.model.GeolocationCheckInput
import tech.pritafen.ralrirel.android.service.model.GeolocationDetails
import tech.pritafen.ralrirel.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.ralrirel.android.service.model.GeolocationRequestInput
import tech.pritafen.ralrirel.android.service.model.GeolocationResponse
import tech.pritafen.ralrirel.android.service.model.GeolocationStatus

class GeolocationService(
    private val superApp: SuperAppInstance
) {

    /**
     * Null input or null precision is treated as a precise check. The UI context is cast to
     * BasePlayerActivity, so any other context type throws ClassCastException.
     */
    fun checkPermissions(input: GeolocationCheckInput?): GeolocationResponse {
        val machine =
            StateRecovery.getOrCreateContext(superApp.instanceId)

        val activity = machine.getAndroidUIContext() as BasePlayerActivity

        val precision: GeolocationPrecisionTypes =
            input?.precision ?: GeolocationPrecisionTypes.precise

        // Either provider is enough; from Android P on, both calls read the same global switch.
        val providerEnabled =
            isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!providerEnabled) {
            return GeolocationResponse(GeolocationStatus.UNAVAILABLE, null)
        }

        // For approximate, having approximate permission counts as GRANTED, with the granted
        // precision in the details.
        return if (precision === GeolocationPrecisionTypes.approximate) {

            val approx =
                GeolocationPrecisionTypes.approximate

            val fine =
                GeolocationPrecisionTypes.precise

            val approxGranted =
                ContextCompat.checkSelfPermission(
                    activity,
                    approx.androidPermission
                ) == PackageManager.PERMISSION_GRANTED

            // Example: coarse and fine both granted gives GRANTED with precise; coarse alone gives
            // GRANTED with approximate.
            if (approxGranted) {

                val fineGranted =
                    ContextCompat.checkSelfPermission(
                        activity,
                        fine.androidPermission
                    ) == PackageManager.PERMISSION_GRANTED

                val finalPrecision =
                    if (fineGranted) fine else approx

                GeolocationResponse(
                    GeolocationStatus.GRANTED,
                    GeolocationDetails(finalPrecision)
                )

            } else if (
                !approxGranted &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    precision.androidPermission
                )
            ) {

                // DENIED means Android would still show a rationale for this permission, which is
                // the case after an earlier refusal that was not made permanent.
                GeolocationResponse(
                    GeolocationStatus.DENIED,
                    null
                )

            } else {

                // BLOCKED covers both a permanently refused permission and one never requested,
                // since the rationale flag is false in both cases.
                GeolocationResponse(
                    GeolocationStatus.BLOCKED,
                    null
                )

            }

        } else {

            val approx =
                GeolocationPrecisionTypes.approximate

            val fine =
                GeolocationPrecisionTypes.precise

            val approxGranted =
                ContextCompat.checkSelfPermission(
                    activity,
                    approx.androidPermission
                ) == PackageManager.PERMISSION_GRANTED

            val fineGranted =
                ContextCompat.checkSelfPermission(
                    activity,
                    fine.androidPermission
                ) == PackageManager.PERMISSION_GRANTED

            // For precise requests, only approximate permission yields LIMITED; both
            // permissions yield GRANTED with precise.
            when {

                fineGranted && approxGranted -> {

                    GeolocationResponse(
                        GeolocationStatus.GRANTED,
                        GeolocationDetails(fine)
                    )
                }

                // Example: coarse granted and fine refused gives LIMITED with approximate in the
                // details.
                !fineGranted && approxGranted -> {

                    GeolocationResponse(
                        GeolocationStatus.LIMITED,
                        GeolocationDetails(approx)
                    )
                }

                // The rationale is checked for the requested permission, which here is the precise
                // one.
                !fineGranted &&
                        !approxGranted &&
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            precision.androidPermission
                        ) -> {

                    GeolocationResponse(
                        GeolocationStatus.DENIED,
                        null
                    )
                }

                else -> {

                    GeolocationResponse(
                        GeolocationStatus.BLOCKED,
                        null
                    )
                }
            }
        }
    }

    /**
     * Returns either an UNAVAILABLE GeolocationResponse or whatever the resolver produces, which
     * is why the return type is Any.
     */
    suspend fun requestLocation(
        input: GeolocationRequestInput?
    ): Any {

        val machine =
            StateRecovery.getOrCreateContext(superApp.instanceId)

        val activity =
            machine.getAndroidUIContext() as BasePlayerActivity

        val precision =
            input?.precision ?: GeolocationPrecisionTypes.precise

        val providerEnabled =
            isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!providerEnabled) {

            return GeolocationResponse(
                GeolocationStatus.UNAVAILABLE,
                null
            )
        }

        // Precise asks for both permissions at once; approximate asks for the coarse one only.
        val locationResolver: LocationResolver =
            if (precision === GeolocationPrecisionTypes.precise) {
                PreciseLocationRequester()
            } else {
                ApproximateLocationRequester()
            }

        return locationResolver.resolveLocation(
            activity,
            precision
        )
    }

    /**
     * Returns a map keyed latitude and longitude. Throws when location is off, when permission is
     * not GRANTED, when the task fails, or when no location is available.
     */
    suspend fun getCurrentLocation(): Map<String, Double>? {

        val machine =
            StateRecovery.getOrCreateContext(superApp.instanceId)

        val context = machine.getAndroidUIContext()

        val locationClient =
            LocationServices.getFusedLocationProviderClient(context)

        // Below Android Q the check is for precise; from Q on it is for approximate, where holding
        // only coarse permission already counts as GRANTED.
        val precision =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                GeolocationPrecisionTypes.precise
            } else {
                GeolocationPrecisionTypes.approximate
            }

        val permissionResponse =
            checkPermissions(
                GeolocationCheckInput(precision)
            )

        val status = permissionResponse.status

        // A switched-off location gets its own message. LIMITED, DENIED and BLOCKED all fall
        // through to the permission error below.
        if (status === GeolocationStatus.UNAVAILABLE) {

            throw Exception(
                "Ralrirel.PermissionError.locationNotEnable"
            )
        }

        if (status !== GeolocationStatus.GRANTED) {

            throw Exception(
                "Ralrirel.PermissionError.permissionNotGranted"
            )
        }

        // With permission-level granularity, a coarse-only grant yields a coarse position instead
        // of an error.
        val locationRequest =
            CurrentLocationRequest.Builder()
                .setPriority(
                    Priority.PRIORITY_BALANCED_POWER_ACCURACY
                )
                .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                .build()

        // No cancellation token is passed and suspendCoroutine is not cancellable, so the task
        // runs on if the caller is cancelled. A task completes either with success or with
        // failure, so only one of the two listeners resumes.
        return suspendCoroutine { continuation ->

            val task =
                locationClient.getCurrentLocation(
                    locationRequest,
                    null
                )

            task
                .addOnSuccessListener(
                    LocationSuccessListener(
                        LocationResumer(continuation)
                    )
                )
                .addOnFailureListener(
                    LocationFailureListener(
                        continuation
                    )
                )
        }
    }

    /**
     * Looks up the LocationManager from the UI context on every call.
     */
    private fun isProviderEnabled(
        provider: String
    ): Boolean {

        val machine =
            StateRecovery.getOrCreateContext(superApp.instanceId)

        val context = machine.getAndroidUIContext()

        val locationManager =
            ContextCompat.getSystemService(
                context,
                LocationManager::class.java
            ) as LocationManager

        // From Android P on, the global location switch is checked instead of the given provider
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            locationManager.isLocationEnabled

        } else {

            locationManager.isProviderEnabled(provider)
        }
    }
}
