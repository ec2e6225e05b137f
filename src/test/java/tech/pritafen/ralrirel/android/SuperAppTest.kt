package tech.pritafen.ralrirel.android

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.bridge.JsBridge
import app.loader.RalrirelAppLoaderFragment
import app.ralrirel.SuperAppInstance
import backend.StubBackend
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.app
import tech.pritafen.ralrirel.android.MiniAppHost.configured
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
        assertTrue(runBlocking { machine.isConfigured().await() })

        val player = run(machine, slug = "savings")

        val url = shadowOf(player.webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://savings.localhost/index.html?api_level=25&hl="))
        assertTrue(shadowOf(player.webView).getJavascriptInterface("RalrirelAndroidBridge") != null)
        val config = "{\"supportEmail\":\"help@pritafen.localhost\",\"features\":{\"cashback\":true,\"maxTransfers\":3}}"
        assertEquals(config, runBlocking { machine.getRemoteConfigs() }.toString())
        assertEquals("resolvePromise $config", player.answer("environmentGetRemoteConfigs"))
    }

    @Test
    fun blankKeyAndCallsBeforeConfigureAreRefused() {
        val machine = RalrirelMachine()
        assertEquals("Ralrirel.environmentKey.missing", failure { machine.configure(ConfigureInput(app, "1.0.0", " ")) })
        assertEquals("SuperAppErrors.must.call.configure.before.run.ralrirel.app",
            failure { machine.run(RunInput(hostActivity(), slug = "savings")) })
        assertEquals("SuperAppErrors.must.call.configure.before.force.language", failure { machine.forceLanguage("pt-BR") })
    }

    @Test
    fun runBySlugFindsAliasesPicksASplitVersionAndBuildsTheQuery() {
        val machine = configured()
        machine.forceLanguage("pt-BR")
        val pay = shadowOf(run(machine, slug = "pay").webView).lastLoadedUrl
        assertTrue(pay, pay in listOf("a", "b").map { "https://wallet.localhost/$it/index.html?api_level=25&hl=pt-BR" })
        runBlocking { machine.stop() }
        // a development app also gets the environment key
        assertEquals("https://shop.localhost/index.html?api_level=25&hl=pt-BR&envKey=env-demo",
            shadowOf(run(machine, slug = "shop").webView).lastLoadedUrl)
        runBlocking { machine.stop() }
        assertEquals("invalid.mini-app.url", failure { machine.run(RunInput(hostActivity(), slug = "unknown")) })
    }

    @Test
    fun aRunningAppRefusesAnotherRunAndConfigure() {
        val machine = configured()
        run(machine, slug = "savings")
        repeat(2) {
            assertEquals("RalrirelRunError.isAlreadyRunning", failure { machine.run(RunInput(hostActivity(), slug = "shop")) })
        }
        assertEquals("RalrirelRunError.isAlreadyRunning", failure { machine.runInFrame(RunInput(hostActivity(), slug = "shop")) })
        assertEquals("SuperAppErrors.unableToConfigureWhileRunningRalrirelApps",
            failure { machine.configure(ConfigureInput(app, "1.0.0", "env-demo")) })
    }

    @Test
    fun runByWorkspaceUsesTheSharedStateCookieAndInitParams() {
        val hl = Locale.getDefault().toLanguageTag()
        val shop = run(configured(), workspaceId = "ws-shop")
        // the workspace's dev environment key replaces the configured one
        assertEquals("https://shop-dev.localhost/index.html?api_level=25&hl=$hl&envKey=env-dev", shadowOf(shop.webView).lastLoadedUrl)
        assertEquals("resolvePromise {\"cart\":\"42\",\"coupon\":\"WELCOME\"}", shop.answer("getInitializationInfos"))

        run(configured(), workspaceId = "ws-cookie")
        assertEquals("ALB=ws-cookie-42", CookieManager.getInstance().getCookie("https://savings.localhost/index.html"))

        val host = hostActivity()
        runBlocking { configured().run(RunInput(host, workspaceId = "ws-tabs")) }
        assertEquals(RalrirelBottomTabViewActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)

        assertEquals("invalid.mini-app.url", failure { configured().run(RunInput(hostActivity(), workspaceId = "ws-unknown")) })
    }

    @Test
    fun runInFrameGivesTheLoaderFragmentToPlaceInTheHostsActivity() {
        val machine = configured()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = runBlocking { machine.runInFrame(RunInput(host, slug = "savings")) }.fragment as RalrirelAppLoaderFragment
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()

        assertTrue(shadowOf(fragment.webView).lastLoadedUrl.startsWith("https://savings.localhost/index.html?api_level=25"))
        assertTrue(ask(fragment.webView!!, "getConfigs").startsWith("resolvePromise {\"miniAppData\":{\"slug\":\"savings\"}"))
    }

    @Test
    fun prefetchResourcesPrefetchesTheDoctorApp() {
        val printed = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(printed, true))
        try {
            SuperAppInstance.resourcesPrefetched = false
            StubBackend.start()
            val machine = RalrirelMachine()
            runBlocking { machine.configure(ConfigureInput(app, "1.0.0", "env-demo", prefetchResources = true)) }
            idle()
            assertTrue(printed.toString().contains("Ralrirel.prefetchResources.done"))
            assertTrue(machine.superApp.superAppContext!!.environmentConfig!!.apps!!.any { it.slug == "ralrirel-doctor" })

            SuperAppInstance.resourcesPrefetched = false
            printed.reset()
            runBlocking { configured().prefetchResources(app) }
            idle()
            assertTrue(printed.toString().contains("Ralrirel.prefetchResources.done"))
        } finally {
            System.setOut(out)
        }
    }

    companion object {
        fun failure(block: suspend () -> Unit): String? =
            try { runBlocking { block() }; null } catch (e: Exception) { e.message }

        /**
         * Robolectric's WebView provider is a null-returning proxy, so an attached WebView has no
         * handler and the library (MessageProcessor.injectJs) drops its answers; give it the
         * View's own handler as a device's WebView does.
         */
        fun WebView.withViewHandler(): WebView {
            val field = WebView::class.java.getDeclaredField("mProvider").apply { isAccessible = true }
            val provider = field.get(this)
            val providerType = Class.forName("android.webkit.WebViewProvider")
            val delegateType = Class.forName("android.webkit.WebViewProvider\$ViewDelegate")
            val delegate = providerType.getMethod("getViewDelegate").invoke(provider)
            val viewDelegate = Proxy.newProxyInstance(delegateType.classLoader, arrayOf(delegateType)) { _, m, a ->
                if (m.name == "getHandler") a!![0] else m.invoke(delegate, *(a ?: arrayOf()))
            }
            field.set(this, Proxy.newProxyInstance(providerType.classLoader, arrayOf(providerType)) { _, m, a ->
                if (m.name == "getViewDelegate") viewDelegate else m.invoke(provider, *(a ?: arrayOf()))
            })
            return this
        }

        /** Plays the page: posts [methodName] on the library's bridge; gives "resolvePromise <res>" or "rejectPromise <res>". */
        fun ask(webView: WebView, methodName: String, args: String = "{}"): String {
            if (webView.handler == null) webView.withViewHandler()
            val promiseId = "i7-${System.nanoTime()}"
            (shadowOf(webView).getJavascriptInterface("RalrirelAndroidBridge") as JsBridge)
                .postMessage("""{"methodName": "$methodName", "promiseId": "$promiseId", "args": $args}""")
            val js = MiniAppHost.awaitScript(webView, "\"$promiseId\"")
            val settled = Regex("""connector\.(\w+)\((\{.*})\);""").find(js)!!.groupValues
            return settled[1] + " " + JSONObject(settled[2]).get("res")
        }

        fun MiniAppHost.Player.answer(methodName: String, args: String = "{}") = ask(webView, methodName, args)
    }
}
