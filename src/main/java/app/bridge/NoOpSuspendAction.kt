/*
 * A suspend action that ignores its parameters and returns immediately.
 */
package app.bridge

import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

class NoOpSuspendAction : suspend (SharedMethodParams) -> Unit {
    override suspend operator fun invoke(params: SharedMethodParams) {
    }
}
