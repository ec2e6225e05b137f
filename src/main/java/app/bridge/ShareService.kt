/*
 * Opens the system share chooser for plain text from the instance's Android context, sending the
 * url when one is given and the text otherwise.
 */
package app.bridge

import android.content.Intent
import app.ralrirel.StoreHolder
import app.ralrirel.SuperAppInstance
import tech.pritafen.ralrirel.android.service.model.ShareInput

class ShareService(private val superApp: SuperAppInstance) {
    fun share(input: ShareInput) {
        val context = StoreHolder.defaultStore.getOrCreateContext(superApp.instanceId).getAndroidUIContext()

        // A non-null url wins over text; if both are null, the chooser gets a null EXTRA_TEXT.
        var content: String?
        if (input.url != null) {
            content = input.url
        } else {
            content = input.text
        }

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, content)
            type = "text/plain"
        }
        // A null title lets the chooser show its default heading.
        context.startActivity(
            Intent.createChooser(
                shareIntent,
                null
            )
        )
    }
}
