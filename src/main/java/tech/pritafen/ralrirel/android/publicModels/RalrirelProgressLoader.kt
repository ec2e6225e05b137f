package tech.pritafen.ralrirel.android.publicModels

/**
 * Progress loader returned by a LoadingAnimationGenenatorFunction.
 */
interface RalrirelProgressLoader {
    /**
     * show displays the loader; dismiss removes it.
     */
    fun show()
    fun dismiss()
}
