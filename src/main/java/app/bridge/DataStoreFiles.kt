/*
 * Locates preferences store files under the app's no-backup directory and moves a file there from
 * the default DataStore location when the new one is still absent. It also hands out the shared
 * store instance, which may be null.
 */
package app.bridge

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File

object DataStoreFiles {

    fun getDataStore(): PreferencesStore? {
        return PreferencesStore.instance
    }

    fun getDataStoreFile(context: Context, name: String): File {
        // For example, name "settings" gives noBackupFilesDir/settings.preferences_pb.
        return File(context.noBackupFilesDir, "$name.preferences_pb")
    }

    fun migrateDataStoreFile(context: Context, name: String) {
        try {
            val oldFile = context.preferencesDataStoreFile(name)
            val newFile = getDataStoreFile(context, name)

            if (!newFile.exists() && oldFile.exists()) {
                Log.i("StorageService", "Migrating data store file from $oldFile to $newFile")
                // The old file is deleted only after the copy returns, so a failed copy leaves the
                // old data in place.
                oldFile.copyTo(newFile, true)
                oldFile.delete()
                Log.i("StorageService", "Data migration done!")
            }
        } catch (e: Exception) {
            // Failures are only logged, so callers never see an exception from migration.
            Log.i("StorageService", "Data migration failed - ${e.message}")
        }
    }
}
