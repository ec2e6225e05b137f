/*
 * Callable that ends the given web flow activity with the user-aborted error when invoked.
 */
package app.loader

import tech.pritafen.ralrirel.android.views.RalrirelWebFlowActivity

class AbortFlowAction(
    private val activity: RalrirelWebFlowActivity
) : () -> Unit {

    override fun invoke() {
        RalrirelWebFlowActivity.finishWithError(activity, "WebFlowService.user.aborted")
    }
}
