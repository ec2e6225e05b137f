package tech.pritafen.ralrirel.android

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import app.bridge.PreferencesStore
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.android.service.model.GetItemInput

/**
 * Under Robolectric a WebView's getHandler() asks its stand-in provider, which answers null, so the
 * library would drop every answer script (MessageProcessor.injectJs); on a device the view hands back
 * its own handler, as this shadow does.
 */
@Implements(WebView::class)
class HandlerWebViewShadow : ShadowWebView() {
    @Implementation
    protected fun getHandler(): Handler = Handler(Looper.getMainLooper())
}

/** How the answer script settles its promise: "resolve <res as JSON>" or "reject <res as JSON>". */
fun settled(js: String): String {
    val m = Regex("""connector\.(resolve|reject)Promise\((\{.*?\})\);""", RegexOption.DOT_MATCHES_ALL).find(js)!!
    return "${m.groupValues[1]} ${JsonParser.parseString(m.groupValues[2]).asJsonObject.get("res")}"
}

fun MiniAppHost.Player.answer(methodName: String, args: String = "{}") = settled(call(methodName, args))

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HandlerWebViewShadow::class])
class StorageTest {

    @Test
    fun appsKeepTheirOwnKeysAndShareTheirGroupsKeys() {
        // A fresh process: the store is made on this test's own data folder.
        PreferencesStore.instance = null
        val savings = run(configured(), slug = "savings")
        val wallet = run(configured(), slug = "wallet")
        val shop = run(configured(), slug = "shop")

        assertEquals("resolve {}", savings.answer("storageSetItem", """{"key":"token","value":"abc"}"""))
        assertEquals("resolve {}", savings.answer("storageSetItem", """{"key":"theme","value":"dark","useSharedStorage":true}"""))
        shop.answer("storageSetItem", """{"key":"theme","value":"light","useSharedStorage":true}""")
        assertEquals("resolve \"abc\"", savings.answer("storageGetItem", """{"key":"token"}"""))
        assertEquals("resolve null", wallet.answer("storageGetItem", """{"key":"token"}"""))
        assertEquals("resolve \"dark\"", wallet.answer("storageGetItem", """{"key":"theme","useSharedStorage":true}"""))
        assertEquals("resolve [\"theme\"]", shop.answer("storageKeys"))
        assertEquals("resolve [\"token\"]", savings.answer("storageKeys"))
        assertEquals("resolve [\"theme\"]", wallet.answer("storageKeys", """{"useSharedStorage":true}"""))
        val file = String(File(MiniAppHost.app.noBackupFilesDir, "ralrirel.preferences_pb").readBytes())
        assertTrue(file, file.contains("miniapp_savings_token") && file.contains("abc"))

        assertEquals("resolve {}", savings.answer("storageSetItem", """{"key":"token","value":"  "}"""))
        savings.answer("storageSetItem", """{"key":"pin","value":"1"}""")
        assertEquals("resolve {}", savings.answer("storageRemoveItem", """{"key":"pin"}"""))
        assertEquals("resolve []", savings.answer("storageKeys"))
        savings.answer("storageSetItem", """{"key":"pin","value":"2"}""")
        wallet.answer("storageClear", """{"useSharedStorage":true}""")
        assertEquals("resolve null", savings.answer("storageGetItem", """{"key":"theme","useSharedStorage":true}"""))
        assertEquals("resolve [\"pin\"]", savings.answer("storageKeys"))
        assertEquals("resolve [\"theme\"]", shop.answer("storageKeys"))
    }

    @Test
    fun storageWithoutARunningAppIsRefused() {
        val machine = configured()
        val error = runCatching {
            runBlocking { machine.superApp.superAppService.storageGetItem(GetItemInput("token")) }
        }.exceptionOrNull()
        assertEquals("Ralrirel.StorageServiceError.slugNotFound", error?.message)
    }
}
