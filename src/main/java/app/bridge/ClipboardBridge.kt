package app.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance

import tech.pritafen.ralrirel.android.service.model.ClipboardTextModel

internal class ClipboardBridge(private val superApp: SuperAppInstance) {
    /**
     * @Description Writes to clipboard
     * @param clipboardInput Text to be written
     */
    fun setText(clipboardInput: ClipboardTextModel) {
        // The context is looked up by instance id on every call, not held by this class.
        val context = StateRecovery.getOrCreateContext(superApp.instanceId).getAndroidContext()
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "text" is only the clip's label; the copied content is clipboardInput.text.
        val clip: ClipData = ClipData.newPlainText("text", clipboardInput.text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * @Description Reads from clipboard and returns its value
     * @returns Clipboard value, or null when the clipboard is empty or holds no text
     */
    fun getText(): String? {
        val context = StateRecovery.getOrCreateContext(superApp.instanceId).getAndroidContext()
        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData? = clipboard.primaryClip
        // Only the first item of the primary clip is read.
        return clip?.getItemAt(0)?.text?.toString()
    }
}
