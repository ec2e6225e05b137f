/*
 * Asks Play in-app review for a ReviewInfo and, once that request succeeds, launches the review
 * flow on the instance's UI context. requestReview starts the asynchronous request; launchReview
 * runs from its completion listener, casts the context to Activity, and does nothing when the task
 * failed.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

class InAppReviewLauncher(
    private val superApp: SuperAppInstance
) {

    fun requestReview() {
        val machine = StateRecovery.getOrCreateContext(superApp.instanceId)
        val activity = machine.getAndroidUIContext()

        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()

        // The listener runs after requestReview has returned, so the caller never learns whether a
        // review was shown.
        request.addOnCompleteListener { task ->
            launchReview(manager, activity, task)
        }
    }

    companion object {
        fun launchReview(
            manager: ReviewManager,
            context: Context,
            task: Task<ReviewInfo>
        ) {
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val activity = context as Activity
                manager.launchReviewFlow(activity, reviewInfo)
            }
        }
    }
}
