/*
 * Deletes a scheduled notification's stored entry, for example key ScheduledNotifications_7; does
 * nothing without a store.
 */
package push

import app.bridge.DataStoreFiles
import tech.pritafen.ralrirel.android.service.model.LocalPushInput

class ScheduledNotificationRemover(private val input: LocalPushInput) {
    suspend fun remove(){
        DataStoreFiles.getDataStore()?.removeKey("ScheduledNotifications_${input.id}")
    }
}
