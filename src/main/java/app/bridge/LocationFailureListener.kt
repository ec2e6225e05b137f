/*
 * Resumes a location continuation with one fixed error whenever the task fails, discarding the
 * original exception.
 */
package app.bridge

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation

class LocationFailureListener(
    private val continuation: Continuation<Map<String, Double>>
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        continuation.resumeWith(Result.failure(Exception("Ralrirel.GeolocationService.error.getting.location")))
    }
}
