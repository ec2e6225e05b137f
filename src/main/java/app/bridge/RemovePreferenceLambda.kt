/*
 * As a suspending callback over MutablePreferences, removes one key of any value type from
 * preferences being edited.
 */
package app.bridge

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

class RemovePreferenceLambda(private val key: Preferences.Key<*>) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        mutablePreferences.remove(key)
    }
}
