/*
 * Checks and opens deeplink URLs by handing them to whichever Android activity resolves a VIEW
 * intent, using the UI context of the super-app instance looked up by its id. openDeeplink repeats
 * that check first and starts the activity only when a handler exists, and otherwise throws the
 * cannot.open error.
 */
package app.bridge

import android.content.Intent
import android.net.Uri

import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance

import tech.pritafen.ralrirel.android.service.model.DeeplinkInput

class DeeplinkOpener(private val superApp: SuperAppInstance) {

    fun canOpenDeeplink(args: DeeplinkInput): Boolean {
        val context = StateRecovery.getOrCreateContext(superApp.instanceId).getAndroidUIContext()
        // A null or empty URL returns false before any intent is built.
        if (args.url.isNullOrEmpty()) return false

        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(args.url!!)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.resolveActivity(context.packageManager) != null
        } catch (e: Exception) {
            false
        }
    }

    fun openDeeplink(args: DeeplinkInput) {
        val context = StateRecovery.getOrCreateContext(superApp.instanceId).getAndroidUIContext()
        if (canOpenDeeplink(args)) {
            args.url?.let { url ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        } else {
            // The caller receives this message when no activity handles the URL.
            throw Exception("cannot.open")
        }
    }
}
