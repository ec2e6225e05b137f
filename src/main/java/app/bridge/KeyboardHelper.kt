/*
 * Hides the soft keyboard using the UI context of the super-app instance looked up by its id.
 */
package app.bridge

import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat

import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance

class KeyboardHelper(private val superApp: SuperAppInstance) {
    private var inputMethodManager: InputMethodManager? = null

    fun hideKeyboard() {
        val activity = StateRecovery.getOrCreateContext(superApp.instanceId).getAndroidUIContext()
        if (inputMethodManager == null) {
            // The manager is looked up on the first call and then reused.
            inputMethodManager = ContextCompat.getSystemService(
                activity,
                InputMethodManager::class.java
            )
        }

        inputMethodManager?.let { manager ->
            val focusedElement = activity.currentFocus
            val windowToken = focusedElement?.windowToken

            // When nothing has focus, the window token passed here is null.
            manager.hideSoftInputFromWindow(windowToken, 0)
        }
    }
}
