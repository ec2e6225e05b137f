/*
 * Tests the configure/run lifecycle of RalrirelMachine against the stub backend. Configure fetches
 * the environment, which gives the remote config, the app list and prefetching. Run turns a slug,
 * alias or workspace id into an app URL, loads it in a player or frame, or starts the bottom-tab
 * screen. Refusals come back as error texts read through the failure helper. A machine runs one
 * app at a time, so tests that run twice call stop() in between.
 */
package tech.pritafen.ralrirel.android

import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import app.loader.RalrirelAppLoaderFragment
import app.ralrirel.SuperAppInstance
import backend.StubBackend
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.app
import tech.pritafen.ralrirel.android.MiniAppHost.answer
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.failure
import tech.pritafen.ralrirel.android.MiniAppHost.hostActivity
import tech.pritafen.ralrirel.android.MiniAppHost.idle
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

/**
 * Configure and run. Its name is also the marker that makes the library use its "local"
 * environment (EnvironmentConfig), which the stub backend serves.
 */
@RunWith(RobolectricTestRunner::class)
class SuperAppTest {

    @Test
    fun configureThenRunOpensTheLoaderWithTheAppUrl() {
        val machine = configured()
        // isConfigured gives a deferred value, which is awaited inside runBlocking.
        assertTrue(runBlocking { machine.isConfigured().await() })

        val player = run(machine, slug = "savings")

        val url = shadowOf(player.webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://savings.localhost/index.html?api_level=25&hl="))
        assertTrue(shadowOf(player.webView).getJavascriptInterface("RalrirelAndroidBridge") != null)
        // The remote config is compared as JSON text. getRemoteConfigs and the page's
        // environmentGetRemoteConfigs answer must give the same text.
        val config = "{\"supportEmail\":\"help@pritafen.localhost\",\"features\":{\"cashback\":true,\"maxTransfers\":3}}"
        assertEquals(config, runBlocking { machine.getRemoteConfigs() }.toString())
        assertEquals("resolve $config", player.answer("environmentGetRemoteConfigs"))
    }

    @Test
    fun blankKeyAndCallsBeforeConfigureAreRefused() {
        val machine = RalrirelMachine()
        // A key of only whitespace counts as missing. The failed configure leaves the machine
        // unconfigured, so the next two calls are refused for that reason.
        assertEquals("Ralrirel.environmentKey.missing", failure { machine.configure(ConfigureInput(app, "1.0.0", " ")) })
        assertEquals("SuperAppErrors.must.call.configure.before.run.ralrirel.app",
            failure { machine.run(RunInput(hostActivity(), slug = "savings")) })
        assertEquals("SuperAppErrors.must.call.configure.before.force.language", failure { machine.forceLanguage("pt-BR") })
    }

    @Test
    fun runBySlugFindsAliasesPicksASplitVersionAndBuildsTheQuery() {
        val machine = configured()
        // forceLanguage sets the "hl" parameter of every later run, here pt-BR.
        machine.forceLanguage("pt-BR")
        val pay = shadowOf(run(machine, slug = "pay").webView).lastLoadedUrl
        // "pay" resolves to the wallet app. Its split serves version "a" or "b", and either is
        // accepted because the test does not fix which one is picked.
        assertTrue(pay, pay in listOf("a", "b").map { "https://wallet.localhost/$it/index.html?api_level=25&hl=pt-BR" })
        // Stopping frees the machine; without it the next run would fail with isAlreadyRunning.
        runBlocking { machine.stop() }
        // a development app also gets the environment key
        assertEquals("https://shop.localhost/index.html?api_level=25&hl=pt-BR&envKey=env-demo",
            shadowOf(run(machine, slug = "shop").webView).lastLoadedUrl)
        runBlocking { machine.stop() }
        // An unknown slug gives invalid.mini-app.url instead of a player.
        assertEquals("invalid.mini-app.url", failure { machine.run(RunInput(hostActivity(), slug = "unknown")) })
    }

    @Test
    fun aRunningAppRefusesAnotherRunAndConfigure() {
        val machine = configured()
        run(machine, slug = "savings")
        // The refusal is tried twice, which shows that a failed run leaves the running app and the
        // refusal in place.
        repeat(2) {
            assertEquals("RalrirelRunError.isAlreadyRunning", failure { machine.run(RunInput(hostActivity(), slug = "shop")) })
        }
        assertEquals("RalrirelRunError.isAlreadyRunning", failure { machine.runInFrame(RunInput(hostActivity(), slug = "shop")) })
        assertEquals("SuperAppErrors.unableToConfigureWhileRunningRalrirelApps",
            failure { machine.configure(ConfigureInput(app, "1.0.0", "env-demo")) })
    }

    @Test
    fun runByWorkspaceUsesTheSharedStateCookieAndInitParams() {
        // Without forceLanguage, "hl" is the default locale's language tag.
        val hl = Locale.getDefault().toLanguageTag()
        val shop = run(configured(), workspaceId = "ws-shop")
        // the workspace's dev environment key replaces the configured one
        assertEquals("https://shop-dev.localhost/index.html?api_level=25&hl=$hl&envKey=env-dev", shadowOf(shop.webView).lastLoadedUrl)
        // Initialization infos come from the workspace's shared state served by the stub backend.
        assertEquals("resolve {\"cart\":\"42\",\"coupon\":\"WELCOME\"}", shop.answer("getInitializationInfos"))

        run(configured(), workspaceId = "ws-cookie")
        // This workspace's state puts a cookie on the app's URL before it loads.
        assertEquals("ALB=ws-cookie-42", CookieManager.getInstance().getCookie("https://savings.localhost/index.html"))

        val host = hostActivity()
        runBlocking { configured().run(RunInput(host, workspaceId = "ws-tabs")) }
        // The "ws-tabs" workspace opens the bottom-tab activity from the host instead of a single
        // player.
        assertEquals(RalrirelBottomTabViewActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)

        assertEquals("invalid.mini-app.url", failure { configured().run(RunInput(hostActivity(), workspaceId = "ws-unknown")) })
    }

    @Test
    fun runInFrameGivesTheLoaderFragmentToPlaceInTheHostsActivity() {
        val machine = configured()
        // An AppCompatActivity is needed because the fragment is added through
        // supportFragmentManager.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = runBlocking { machine.runInFrame(RunInput(host, slug = "savings")) }.fragment as RalrirelAppLoaderFragment
        // commitNow followed by idle() creates the fragment's view, so its WebView has loaded
        // before the checks.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()

        assertTrue(shadowOf(fragment.webView).lastLoadedUrl.startsWith("https://savings.localhost/index.html?api_level=25"))
        // The frame's page gets its configs over the same bridge, with the running slug in
        // miniAppData.
        assertTrue(answer(fragment.webView!!, "getConfigs").startsWith("resolve {\"miniAppData\":{\"slug\":\"savings\"}"))
    }

    @Test
    fun prefetchResourcesPrefetchesTheDoctorApp() {
        // Prefetching is seen only through the "done" marker it prints, so System.out is captured
        // here and restored in finally.
        val printed = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(printed, true))
        try {
            // The backend must be up before configure fetches the environment for a machine built
            // directly.
            StubBackend.start()
            val machine = RalrirelMachine()
            runBlocking { machine.configure(ConfigureInput(app, "1.0.0", "env-demo", prefetchResources = true)) }
            idle()
            assertTrue(printed.toString().contains("Ralrirel.prefetchResources.done"))
            // After configure with prefetchResources, the environment's app list holds the
            // "ralrirel-doctor" app.
            assertTrue(machine.superApp.superAppContext!!.environmentConfig!!.apps!!.any { it.slug == "ralrirel-doctor" })

            // The process-wide flag is cleared so that the explicit prefetchResources call on a
            // fresh machine prints the marker again.
            SuperAppInstance.resourcesPrefetched = false
            printed.reset()
            runBlocking { configured().prefetchResources(app) }
            idle()
            assertTrue(printed.toString().contains("Ralrirel.prefetchResources.done"))
        } finally {
            System.setOut(out)
        }
    }
}
