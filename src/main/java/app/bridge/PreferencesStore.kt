/*
 * Wraps a Preferences DataStore so callers can read and remove string values by key and list key
 * names. One shared instance is created by init. Each read takes the current snapshot with
 * first(), so callers get a single value rather than a stream.
 */
package app.bridge

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

class PreferencesStore(
    val dataStore: DataStore<Preferences>,
) {
    suspend fun getString(key: String): String? = dataStore.data.first()[stringPreferencesKey(key)]

    suspend fun removeKey(key: String) {
        dataStore.edit { it.remove(stringPreferencesKey(key)) }
    }

    /**
     * Returns the names of every stored key, not only the string keys.
     */
    suspend fun getAllKeys(): Array<String> = dataStore.data.first().asMap().keys.map { it.name }.toTypedArray()

    companion object {
        var instance: PreferencesStore? = null

        /**
         * Runs once per process: configure repeats for every spawned machine, and two DataStores
         * on one file would crash.
         */
        fun init(context: Context) {
            if (instance != null) return
            val name = "ralrirel"
            // Runs before the DataStore is created, so the store opens the migrated file.
            DataStoreFiles.migrateDataStoreFile(context, name)
            // If the file is corrupt, it is replaced with the handler's data instead of failing
            // reads.
            instance = PreferencesStore(
                PreferenceDataStoreFactory.create(
                    corruptionHandler = ReplaceFileCorruptionHandler(EmptyPreferencesHandler),
                    produceFile = DataStoreFileLambda(context, name)
                )
            )
        }
    }
}
