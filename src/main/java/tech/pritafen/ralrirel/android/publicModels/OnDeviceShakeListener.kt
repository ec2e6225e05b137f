/*
 * Listener interface with one no-argument shaked callback.
 */
package tech.pritafen.ralrirel.android.publicModels

interface OnDeviceShakeListener {
    fun shaked()
}
