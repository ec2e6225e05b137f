/*
 * Turns any DataStore CorruptionException into empty Preferences, so a corrupted store is read as
 * holding no values.
 */
package app.bridge

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

object EmptyPreferencesHandler : Function1<CorruptionException, Preferences> {
    override fun invoke(it: CorruptionException): Preferences = emptyPreferences()
}
