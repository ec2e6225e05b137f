/*
 * Implementers accept a RalrirelCustomFragmentDelegate and an onUserTappedActiveTab call.
 */
package tech.pritafen.ralrirel.android.publicModels

interface RalrirelCustomFragmentMessageReceiver {
    fun receiveDelegate(ralrirelCustomFragmentDelegate: RalrirelCustomFragmentDelegate)
    fun onUserTappedActiveTab() : Unit
}
