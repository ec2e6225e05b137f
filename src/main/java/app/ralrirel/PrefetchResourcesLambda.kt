package app.ralrirel

import android.content.Context
import app.bridge.ResourcePrefetcher
import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse

class PrefetchResourcesLambda(
    private val response: ConfigureRalrirelEnvironmentResponse?,
    private val context: Context,
) {
    fun run() {
        // A null response or null app list means nothing is prefetched.
        val apps = response?.apps ?: return
        // Only the first app with slug "ralrirel-doctor" is prefetched; others are ignored.
        apps.firstOrNull { it.slug == "ralrirel-doctor" }?.let {
            ResourcePrefetcher.prefetch(context, it.url)
            println("Ralrirel.prefetchResources.done")
        }
    }
}
