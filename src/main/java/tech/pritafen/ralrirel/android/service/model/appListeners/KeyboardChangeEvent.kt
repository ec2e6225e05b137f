/*
 * Carries one keyboard change as a single string code value.
 */
package tech.pritafen.ralrirel.android.service.model.appListeners

data class KeyboardChangeEvent(
    val code: String
) {
}
