package push

import app.bridge.DataStoreFiles
import tech.pritafen.ralrirel.android.service.model.LocalPushInput

class ScheduledNotificationSaver(private val input: LocalPushInput) {
    suspend fun save(){
        // Does nothing when no store instance exists; the key is scoped per notification id.
        DataStoreFiles.getDataStore()?.removeKey("ScheduledNotifications_${input.id}")
    }
}
