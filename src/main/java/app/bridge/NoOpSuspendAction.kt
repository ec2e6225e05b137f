package app.bridge

import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

class NoOpSuspendAction {
    /**
     * Accepts the parameters and does nothing, for places that need a suspend action.
     */
    suspend operator fun invoke(params: SharedMethodParams) {
    }
}
