/*
 * Checks the HTTP calls a mini-app makes through the bridge, httpGet, httpPost and the other
 * verbs, against a MockWebServer. Each test runs the savings app, queues a response and posts the
 * call with answer(). It then compares the settled promise with what the server received. answer()
 * gives "resolve" or "reject" followed by the res JSON, so the expected strings fix the exact JSON
 * field order and header names.
 */
package tech.pritafen.ralrirel.android

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.run

@RunWith(RobolectricTestRunner::class)
class HttpBridgeTest {

    /**
     * As a JUnit rule, the server is started before each test and shut down after it.
     */
    @get:Rule
    val server = MockWebServer()

    /**
     * A JSON content type makes the bridge parse the body into an object; without one, the body
     * comes back as a string, as with "made" below.
     */
    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    @Test
    fun miniAppCallsSendTheirBodiesAndHeadersAndGetParsedAnswers() {
        val app = run(configured(), slug = "savings")
        val url = server.url("/api").toString()

        server.enqueue(json("""{"ok":true}"""))
        // Response header names come back in lower case, and the X-Token header from
        // config.headers is sent with the request.
        assertEquals("""resolve {"data":{"ok":true},"status":200,"statusText":"OK","headers":{"content-length":"11","content-type":"application/json; charset=utf-8"}}""",
            app.answer("httpGet", """{"url":"$url?q=1","config":{"headers":{"X-Token":"t1"}}}"""))
        server.takeRequest().let { assertEquals("GET /api?q=1 t1", "${it.method} ${it.path} ${it.getHeader("X-Token")}") }

        server.enqueue(MockResponse().setBody("made"))
        // With no content type given, a data object is sent as JSON.
        assertTrue(app.answer("httpPost", """{"url":"$url","data":{"name":"x","n":2}}""").startsWith("""resolve {"data":"made","status":200"""))
        server.takeRequest().let { assertEquals("POST application/json {\"name\":\"x\",\"n\":2}", "${it.method} ${it.getHeader("Content-Type")} ${it.body.readUtf8()}") }

        server.enqueue(MockResponse())
        // With a form-urlencoded content type, the string fields are encoded as key=value pairs, a
        // space becoming +.
        app.answer("httpPut", """{"url":"$url","data":{"a":"1","b":"two words"},"config":{"headers":{"Content-Type":"application/x-www-form-urlencoded"}}}""")
        server.takeRequest().let { assertEquals("PUT a=1&b=two+words", "${it.method} ${it.body.readUtf8()}") }
        server.enqueue(MockResponse())
        // Form encoding with no data still resolves and sends an empty body.
        val noData = app.answer("httpPost", """{"url":"$url","config":{"headers":{"Content-Type":"application/x-www-form-urlencoded"}}}""")
        assertTrue(noData, noData.startsWith("resolve {"))
        server.takeRequest().let { assertEquals("POST 0", "${it.method} ${it.bodySize}") }

        server.enqueue(MockResponse())
        // A lower-case content-type header is honoured too; multipart gets a boundary added, and
        // each field gets its own part with a Content-Length.
        app.answer("httpPatch", """{"url":"$url","data":{"f1":"v1"},"config":{"headers":{"content-type":"multipart/form-data"}}}""")
        server.takeRequest().let {
            val body = it.body.readUtf8()
            assertTrue(it.getHeader("Content-Type")!!.startsWith("multipart/form-data; boundary="))
            assertTrue(body, it.method == "PATCH" && body.contains("Content-Disposition: form-data; name=f1\r\nContent-Length: 2\r\n\r\nv1\r\n"))
        }

        // Each verb is sent by its upper-case name; statusText stays OK for 202, and an empty body
        // comes back as an empty string.
        for (method in listOf("Delete", "Options", "Head")) {
            server.enqueue(MockResponse().setResponseCode(202).setHeader("X-Seen", method))
            assertEquals("""resolve {"data":"","status":202,"statusText":"OK","headers":{"content-length":"0","x-seen":"$method"}}""",
                app.answer("http$method", """{"url":"$url/5"}"""))
            assertEquals(method.uppercase(), server.takeRequest().method)
        }
    }

    @Test
    fun onApi24AndBelowTheQueryIsRebuiltKeepingItsEncoding() {
        val app = run(configured(), slug = "savings")
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 24 for this call only and restored in finally, so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 24)
        try {
            server.enqueue(MockResponse())
            // The query mixes a bare flag, trailing = padding, an encoded & and a non-ASCII
            // character.
            app.answer("httpGet", """{"url":"${server.url("/files/a%2Fb")}?flag&sig=YWJj==&q=x%26y&w=é"}""")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // takeRequest waits at most one second and gives null if nothing arrived. In the expected
        // path the flag gains =, the padding is escaped, %26 and %2F are kept, and é is
        // percent-encoded as UTF-8.
        assertEquals("/files/a%2Fb?flag=&sig=YWJj%3D%3D&q=x%26y&w=%C3%A9", server.takeRequest(1, TimeUnit.SECONDS)?.path)
    }

    @Test
    fun failedCallsAreRejected() {
        val app = run(configured(), slug = "savings")
        val url = server.url("/api").toString()

        // A 404 rejects with the response's data, status and headers plus the request's headers;
        // no statusText is included.
        server.enqueue(json("""{"error":"nope"}""").setResponseCode(404))
        assertEquals("""reject {"response":{"data":{"error":"nope"},"status":404,"headers":{"content-length":"16","content-type":"application/json; charset=utf-8"}},"request":{"headers":{"X-Token":"t1"}}}""",
            app.answer("httpGet", """{"url":"$url","config":{"headers":{"X-Token":"t1"}}}"""))

        // The 3-second header delay exceeds the config timeout of 300, so the call rejects with
        // the timeout code.
        server.enqueue(MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS))
        assertEquals("reject \"Ralrirel.HttpServiceError.timeOutExceeded\"", app.answer("httpGet", """{"url":"$url","config":{"timeout":300}}"""))

        // Multipart with no data or empty data, and form encoding with a non-string value, are
        // refused before anything is sent.
        val multipart = """"config":{"headers":{"content-type":"multipart/form-data"}}"""
        assertEquals("reject \"Ralrirel.MultipartFormDataError.dataIsEmpty\"", app.answer("httpPost", """{"url":"$url",$multipart}"""))
        assertEquals("reject \"Ralrirel.MultipartFormDataError.dataIsEmpty\"", app.answer("httpPost", """{"url":"$url","data":{},$multipart}"""))
        assertEquals("reject \"Ralrirel.FormUrlEncoded.onlyStringsAllowed\"",
            app.answer("httpPost", """{"url":"$url","data":{"a":1},"config":{"headers":{"content-type":"application/x-www-form-urlencoded"}}}"""))
        // Only the 404 and the timed-out call reached the server; the three refusals sent no
        // request.
        assertEquals(2, server.requestCount)
    }
}
