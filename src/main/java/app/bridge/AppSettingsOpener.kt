/*
 * Opens the system settings details screen for the running package, using the UI context that
 * StateRecovery holds for this super app instance's id.
 */
package app.bridge

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance

class AppSettingsOpener(private val superApp: SuperAppInstance) {

    fun openAppSettings() {
        val context = StateRecovery.getOrCreateContext(superApp.instanceId).getAndroidUIContext()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivity(intent)
    }
}
