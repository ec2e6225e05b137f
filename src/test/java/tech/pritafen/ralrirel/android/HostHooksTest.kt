/*
 * Checks the hooks a host app has into a running mini-app under Robolectric: certificate pins,
 * host loading and error views, the event bus and back navigation, exposed native and raw methods,
 * and the shake listener. Each test configures a RalrirelMachine against the stub backend and runs
 * the savings app through MiniAppHost. It then plays the page's part by posting bridge messages or
 * firing WebView client events. Results are read from the last script the library evaluated on the
 * WebView, so every step that lets the library post work is followed by idle() or awaitScript
 * before anything is asserted.
 */
package tech.pritafen.ralrirel.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import backend.StubBackend
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import tech.pritafen.ralrirel.android.MiniAppHost.app
import tech.pritafen.ralrirel.android.MiniAppHost.awaitScript
import tech.pritafen.ralrirel.android.MiniAppHost.bridge
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.failure
import tech.pritafen.ralrirel.android.MiniAppHost.idle
import tech.pritafen.ralrirel.android.MiniAppHost.lastScript
import tech.pritafen.ralrirel.android.MiniAppHost.loadFailed
import tech.pritafen.ralrirel.android.MiniAppHost.pageLoaded
import tech.pritafen.ralrirel.android.MiniAppHost.post
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.android.publicModels.CertificatePinningConfig
import tech.pritafen.ralrirel.android.publicModels.CertificatePinningDomain
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.ralrirel.android.publicModels.ExposedMethodDescriptor
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams
import tech.pritafen.ralrirel.ralrirel_android.R
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.Base64

/** The host's hooks into a running mini-app (JOBS.md 9-14). */
@RunWith(RobolectricTestRunner::class)
class HostHooksTest {

    /** sha256/<base64 SPKI hash> of the stub backend's certificate, as a host pins it. */
    private fun pins(pin: String? = null): CertificatePinningConfig {
        // Reads the stub backend's certificate from target/stub.cer, so that file has to exist
        // before this runs.
        val cert = File("target/stub.cer").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        // The pin is the SHA-256 digest of the certificate's encoded public key, Base64-encoded
        // and prefixed with sha256/.
        val stubPin = "sha256/" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded))
        // Pins only the localhost domain; a non-null pin replaces the stub's own, which is how the
        // failing case is built.
        return CertificatePinningConfig(arrayOf(CertificatePinningDomain("localhost", arrayOf(pin ?: stubPin))))
    }

    @Test
    fun pinnedHttpCallPassesWithTheRightPinAndFailsWithAWrongOne() {
        // Started here directly because this test configures its own machine with pins instead of
        // going through configured().
        StubBackend.start()
        val machine = RalrirelMachine()
        runBlocking { machine.configure(ConfigureInput(app, "1.0.0", "env-demo", certificatePinningConfig = pins())) }
        val player = run(machine, slug = "savings")
        // An https URL on localhost, so the request falls under the pinned domain.
        val get = """{"url": "https://localhost/miniapp-manager-api/o/environments/env-demo/configure"}"""

        // call posts the message, idles the main looper and waits for the script that names this
        // call's promise id.
        val ok = player.call("httpGet", get)
        assertTrue(ok, ok.contains("resolvePromise(") && ok.contains("\"status\":200") && ok.contains("\"environment\":\"demo\""))

        // The pins are swapped on the machine that is already running, and the same request then
        // rejects, so new pins apply to later calls without a new run.
        machine.enableCertificatePinning(pins("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="))
        val wrong = player.call("httpGet", get)
        assertTrue(wrong, wrong.contains("rejectPromise(") && wrong.contains("Certificate pinning failure!"))
    }

    @Test
    fun hostLoadingViewAndErrorScreenReplaceTheBuiltInOnes() {
        val machine = configured()
        val loading = View(app)
        val errorScreen = View(app)
        val errors = mutableListOf<RalrirelAppErrorContext>()
        var third: () -> Unit = {}
        var fourth: () -> Unit = {}
        // The generator is handed the slug being run, and it returns the test's own view so its
        // placement can be checked.
        machine.setLoadingAnimationGeneratorFunction { slug, _ -> assertEquals("savings", slug); loading }
        // the library hands retry third and cancel fourth (GAPS.md: meant, left as is)
        machine.setCustomErrorScreenGeneratorFunction { details, _, retry, cancel ->
            errors.add(details); third = retry; fourth = cancel; errorScreen
        }
        var stopped: String? = null
        machine.addOnStopListener { stopped = it }
        val player = run(machine, slug = "savings")
        val url = shadowOf(player.webView).lastLoadedUrl
        // While loading, the host view sits in a RelativeLayout and the built-in spinner is
        // hidden.
        assertTrue(loading.parent is RelativeLayout)
        assertEquals(View.GONE, player.activity.findViewById<View>(R.id.loading_spinner).visibility)
        // Firing page start and finish removes the host view, so its parent becomes null.
        pageLoaded(player.webView)
        assertNull(loading.parent)

        // A main-frame error on the loaded URL calls the host's generator instead of showing the
        // built-in screen, which is why no retry_button exists.
        loadFailed(player.webView, url, mainFrame = true)
        assertEquals(listOf(RalrirelAppErrorContext("savings", false)), errors)
        assertNotNull(errorScreen.parent)
        assertNull(player.activity.findViewById(R.id.retry_button))

        // Calling the third callback reloads the same URL in the WebView and leaves the activity
        // open.
        third()
        idle()
        assertEquals(url, shadowOf(player.activity.findViewById<WebView>(R.id.wv_ralrirel)).lastLoadedUrl)
        assertFalse(player.activity.isFinishing)

        // The fourth callback finishes the loader activity, and the stop listener receives this
        // machine's instance id.
        fourth()
        idle()
        assertTrue(player.activity.isFinishing)
        assertEquals(machine.instanceId(), stopped)
    }

    @Test
    fun eventBusAndNavigationBackReachTheRunningPage() {
        val machine = configured()
        val player = run(machine, slug = "savings")
        pageLoaded(player.webView)

        // A publish on topic cart reaches the page as notify on "user-cart" with the data as JSON,
        // so the page-side topic carries a user- prefix.
        machine.currentRalrirelApp.eventBus.publish("cart", mapOf("items" to 2))
        idle()
        val js = lastScript(player.webView)
        assertTrue(js, js.contains("window.RALRIREL.connector.getListenerPool()?.notify(\"user-cart\", {\"items\":2})"))

        // Only the last evaluated script is visible, so each step is checked right after its own
        // idle().
        machine.currentRalrirelApp.sendNavigationBack()
        idle()
        assertTrue(lastScript(player.webView).contains("window.RALRIREL.navigation.back()"))
    }

    @Test
    fun exposedMethodAnswersTheDynamicMethodCall() {
        val machine = configured()
        var got: SharedMethodParams? = null
        // The handler receives the call's args as params.data; with x = 4 it returns amount 40,
        // which comes back under res.
        machine.bridge.exposeMethod("wallet", "balance") { params -> got = params; mapOf("amount" to params.data.getInt("x") * 10) }
        val player = run(machine, slug = "savings")

        val ok = player.call("dynamicMethod", """{"namespace": "wallet", "methodName": "balance", "args": {"x": 4}}""")
        assertTrue(ok, ok.contains("resolvePromise(") && ok.contains("\"res\":{\"amount\":40}"))
        // Besides data, params name the calling app (slug savings, version 1.4.0), the loader
        // activity as UI context and the open services.
        val params = got!!
        assertEquals("savings", params.slug)
        assertSame(player.activity, params.androidUIContext)
        assertEquals("savings" to "1.4.0", params.ralrirelAppExecutingMethod.let { it.slug to it.version })
        assertNotNull(params.openServices.biometricService)

        // A method name not exposed in the namespace rejects with the code
        // dynamic.method.not.found.
        val unknown = player.call("dynamicMethod", """{"namespace": "wallet", "methodName": "nope", "args": {}}""")
        assertTrue(unknown, unknown.contains("rejectPromise(") && unknown.contains("\"res\":\"dynamic.method.not.found\""))

        // While one page's call waits, a second screen of the same machine calls: each answer goes to its own page.
        val gate = CompletableDeferred<Int>()
        // This handler suspends until gate completes, so its promise stays open while another call
        // runs.
        machine.bridge.exposeMethod("wallet", "later") { gate.await() }
        // post returns the promise id without waiting for an answer, unlike call.
        val waiting = post(player.webView, "dynamicMethod", """{"namespace": "wallet", "methodName": "later"}""")
        idle()
        // A second loader screen, opened from the same intent, answers getConfigs while the first
        // call still waits.
        assertTrue(MiniAppHost.open(player.activity.intent).call("getConfigs").contains("resolvePromise("))
        gate.complete(3)
        // Completing the gate with 3 settles the first page's promise, found by its own id, with
        // res 3.
        assertTrue(awaitScript(player.webView, "\"$waiting\"").contains("\"res\":3"))
    }

    @Test
    fun rawMethodsReachTheListenerAndTheHostSettlesThePromise() {
        val machine = configured()
        val calls = mutableListOf<DynamicMethodAddressableMessage>()
        // A raw method is not answered by the library; each call is handed to the listener, and
        // the host settles it later by promise id.
        machine.rawBridge.exposeMethodsWithListener(listOf(ExposedMethodDescriptor("raw", "ask"))) { calls.add(it) }
        val player = run(machine, slug = "savings")
        val bridge = bridge(player.webView)
        // The message is posted straight to the JavaScript interface so the promise id r1 is known
        // in advance.
        val msg = """{"methodName": "dynamicMethod", "promiseId": "r1", "args": {"namespace": "raw", "methodName": "ask", "args": {"q": 1}}}"""

        bridge.postMessage(msg)
        idle()
        // The listener gets the promise id, the slug, the whole raw message text and the machine's
        // instance id.
        assertEquals(listOf(DynamicMethodAddressableMessage("r1", "savings", msg, machine.instanceId())), calls)
        // The result string goes into the script as JSON text unchanged, giving res: {"a":1}.
        machine.rawBridge.resolveMethodExecution("r1", "{\"a\":1}")
        val ok = awaitScript(player.webView, "\"r1\"")
        assertTrue(ok, ok.contains("connector.resolvePromise(") && ok.contains("\"res\": {\"a\":1}"))

        bridge.postMessage(msg.replace("r1", "r2"))
        idle()
        // Rejection also takes JSON text, here a quoted string.
        machine.rawBridge.rejectMethodExecution("r2", "\"denied\"")
        val rejected = awaitScript(player.webView, "\"r2\"")
        assertTrue(rejected, rejected.contains("connector.rejectPromise(") && rejected.contains("\"res\": \"denied\""))

        // a name keeps its type: a native method can't take a raw one's name, nor the other way round
        machine.bridge.exposeMethod("wallet", "balance") { 1 }
        // failure returns the thrown message, and both directions report api.already.exposed.
        assertEquals("api.already.exposed", failure { machine.bridge.exposeMethod("raw", "ask") { 1 } })
        assertEquals("api.already.exposed", failure {
            machine.rawBridge.exposeMethodsWithListener(listOf(ExposedMethodDescriptor("wallet", "balance"))) {}
        })

        // a raw method with no listener: the call reaches no one and the promise is left open
        machine.superApp.dynamicMethodRegistry.callback = null
        bridge.postMessage(msg.replace("r1", "r3"))
        idle()
        assertEquals(2, calls.size)
        assertFalse(lastScript(player.webView).contains("\"r3\""))
    }

    @Test
    fun shakeWhileTheAppIsShownCallsTheListener() {
        // An accelerometer is added to the shadow SensorManager so the library can register on it
        // and jolt can feed it readings.
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        fun jolt(vararg values: Float) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build())
        val machine = configured()
        val shaken = mutableListOf<Context>()
        machine.addOnDeviceShakeListener { shaken.add(it) }
        val player = run(machine, slug = "savings")

        // A reading of gravity alone (9.8 on z) is not taken as a shake.
        jolt(0f, 0f, 9.8f)
        assertTrue(shaken.isEmpty())
        // An x reading of 30 is, and the listener receives the loader activity as its context.
        jolt(30f, 5f, 9.8f)
        assertEquals(listOf<Context>(player.activity), shaken)

        // After the loader activity is paused, stopped and destroyed, the same jolt adds nothing,
        // so the listener only fires while the app is shown.
        player.controller.pause().stop().destroy()
        jolt(30f, 5f, 9.8f)
        assertEquals(1, shaken.size)
    }
}
