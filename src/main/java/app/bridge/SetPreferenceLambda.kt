/*
 * As a suspending callback over MutablePreferences, writes one string value under a string key
 * into preferences being edited.
 */
package app.bridge

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

class SetPreferenceLambda(private val key: Preferences.Key<String>, private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
        mutablePreferences[key] = value.toString()
    }
}
