package tech.pritafen.ralrirel.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.run

/**
 * Configure and run. Its name is also the marker that makes the library use its "local"
 * environment (EnvironmentConfig), which the stub backend serves.
 */
@RunWith(RobolectricTestRunner::class)
class SuperAppTest {

    @Test
    fun configureThenRunOpensTheLoaderWithTheAppUrl() {
        val machine = configured()
        assertTrue(runBlocking { machine.isConfigured().await() })

        val player = run(machine, slug = "savings")

        val url = shadowOf(player.webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://savings.localhost/index.html?api_level=25&hl="))
        assertTrue(shadowOf(player.webView).getJavascriptInterface("RalrirelAndroidBridge") != null)
        assertEquals("{\"supportEmail\":\"help@pritafen.localhost\",\"features\":{\"cashback\":true,\"maxTransfers\":3}}",
            runBlocking { machine.getRemoteConfigs() }.toString())
    }
}
