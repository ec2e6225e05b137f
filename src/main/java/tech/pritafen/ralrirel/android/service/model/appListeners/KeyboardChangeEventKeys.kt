/*
 * Holds two compile-time string constants for keyboard shown and hidden.
 */
package tech.pritafen.ralrirel.android.service.model.appListeners

class KeyboardChangeEventKeys {
    companion object {
        const val KEYBOARD_DID_SHOW = "keyboardDidShow"
        const val KEYBOARD_DID_HIDE = "keyboardDidHide"
    }
}
