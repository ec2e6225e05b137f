/*
 * Refreshes one cache key through the cache service and logs when it starts and finishes. Any
 * Exception from the fetch is logged and swallowed, so it never reaches the caller.
 */
package app.bridge

import android.util.Log

suspend fun refreshCacheEntry(
    key: String,
    expired: Boolean,
    expireOnInit: Boolean,
    cacheService: CacheService,
    refresh: suspend () -> String?,
) {
    Log.d("CacheService", "$key: expired($expired) expireOnInit($expireOnInit) refreshing async key = ($key) ...")

    try {
        cacheService.fetchAndStore(key, refresh)
        Log.d("CacheService", "$key: refreshing async completed.")
    } catch (e: Exception) {
        Log.e("CacheService", "executeRefresh.async.error", e)
        e.printStackTrace()
    }
}
