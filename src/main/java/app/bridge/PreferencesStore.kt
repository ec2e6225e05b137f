package app.bridge

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

class PreferencesStore(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * Reads one snapshot of the store and returns null when the key is absent; only string-typed
     * keys are looked up.
     */
    suspend fun getString(key: String): String? = dataStore.data.first()[PreferencesKeys.stringKey(key)]

    suspend fun removeKey(key: String) {
        dataStore.edit { it.remove(PreferencesKeys.stringKey(key)) }
    }

    suspend fun getAllKeys(): Array<String> = dataStore.data.first().asMap().keys.map { it.name }.toTypedArray()

    companion object {
        // Holds no value until something assigns it; callers must check for null before use.
        var instance: PreferencesStore? = null
    }
}
