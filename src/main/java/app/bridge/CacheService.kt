/*
 * Keeps string values in two levels, an in-memory map backed by a preferences DataStore where each
 * entry is stored as Gson JSON with its write time. getItem looks in memory, then on disk, and
 * fetches synchronously only when neither level holds the key. Otherwise it returns the held value
 * at once and may start a background refreshCacheEntry. fetchAndStore writes both levels together.
 */
package app.bridge

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tech.pritafen.ralrirel.android.utils.JsonUtils

import java.util.HashMap
import java.util.HashSet

class CacheService(
    val storageService: PreferencesStore
) {
    /**
     * Keys this instance has already fetched or refreshed. A key's first add returns true, which
     * is how getItem detects the first read.
     */
    private val refreshedKeys = HashSet<String>()
    private val entries =
        HashMap<String, CacheEntry>()
    /**
     * When false, getItem skips the first-read refresh and refreshes only expired entries.
     */
    var syncEnabled = true

    companion object {
        var instance: CacheService? = null

        // Shares the preferences store, so PreferencesStore.init must have run first.
        fun init(context: Context) {
            // Stays null if the preferences store has no instance yet; once set, later calls
            // change nothing.
            if (instance == null) PreferencesStore.instance?.let { instance = CacheService(it) }
        }
    }

    suspend fun fetchAndStore(key: String, fetch: suspend () -> String?): String? {
        val value = fetch()

        // A null fetch result leaves memory and disk untouched, so any older entry remains.
        if (value != null) {
            val entry =
                CacheEntry(value, System.currentTimeMillis())
            entries[key] = entry
            val jsonEntry = JsonUtils.getBaseGson().toJson(entry)
            val prefsKey = stringPreferencesKey(key)
            storageService.dataStore.edit { prefs -> prefs[prefsKey] = jsonEntry }
        }
        return value
    }

    // get value key local cache
    suspend fun getItem(key: String, maxAge: Duration, fetch: (suspend () -> String?)?): String? {
        var entry = entries[key]
        Log.d("CacheService","cacheService.getItem.start ${key}")
        if (entry == null) {
            val data = storageService.getString(key)
            // Only this cold case waits on the fetch; with no fetch lambda and no data, it falls
            // through and returns null.
            if (data == null && fetch != null) {
                Log.d("CacheService", "cacheService($key): no cache found. Fetching sync...")
                val value = fetchAndStore(key, fetch)
                Log.d("CacheService", "cacheService($key): refresh sync SUCCESS.")
                // Recording the key here stops the next getItem from treating the read as a first
                // read and refreshing again at once.
                refreshedKeys.add(key)
                return value
            }
        }
        val entryJson = storageService.getString(key)
        if (entry == null && entryJson != null) {
            Log.d("CacheService","recovering key from disk ${key}")
            entry = JsonUtils.getBaseGson().fromJson(
                    entryJson,
                    CacheEntry::class.java
                )
            entries[key] = entry
        }
        // A missing entry gets timestamp 0, so its age is the whole epoch time and it counts as
        // expired. With a maxAge of 5 minutes, an entry written 10 minutes ago has an age of
        // 600000 ms, above 300000 ms, so it is expired.
        val timestamp = entry?.timestamp ?: 0L
        val value = entry?.value
        val now = System.currentTimeMillis()
        val age = now - timestamp
        val expired = age.toDuration(DurationUnit.MILLISECONDS) > maxAge
        // The && short-circuits, so with syncEnabled false the key is not recorded at all.
        val expireOnFirstInit = syncEnabled && refreshedKeys.add(key)
        // refresh in the background when stale or on the first read of this key
        if ((expired || expireOnFirstInit) && fetch != null) {
            CoroutineScope(Dispatchers.IO).launch {
                refreshCacheEntry(
                    key = key,
                    cacheService = this@CacheService,
                    refresh = fetch,
                    expired = expired,
                    expireOnInit = expireOnFirstInit
                )
            }
        }
        Log.d("CacheService","returning from cache ${key}")
        // Returns the held value even when stale; the background refresh does not change this
        // return value.
        return value
    }
}
