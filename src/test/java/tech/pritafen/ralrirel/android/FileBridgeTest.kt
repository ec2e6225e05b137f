/*
 * Tests the file bridge end to end: downloads from a MockWebServer into per-app storage, listing,
 * base64 encoding, opening and sharing through a FileProvider, deleting, uploads as raw body or
 * multipart, and files returned by the pickers. Each test starts one or more players and compares
 * the resolve or reject text of player.answer. A response must be enqueued on the server before
 * any call that fetches. Recorded requests are taken in order, so a download's request has to be
 * drained before an upload's can be read.
 */
package tech.pritafen.ralrirel.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.run

@RunWith(RobolectricTestRunner::class)
class FileBridgeTest {

    /**
     * The rule starts the server before each test and shuts it down after.
     */
    @get:Rule
    val server = MockWebServer()

    /**
     * Authority that opened and shared file URIs must carry; the picker test builds its picked URI
     * with it too.
     */
    private val provider = "tech.pritafen.ralrirel.ralrirel_android.ralrirel.file.provider"

    /**
     * Enqueues the body as the next response and downloads it from /f under the given name.
     */
    private fun MiniAppHost.Player.download(fileName: String, body: String, shared: Boolean = false): String {
        server.enqueue(MockResponse().setBody(body))
        return answer("fileDownload", """{"url":"${server.url("/f")}","fileName":"$fileName","shared":$shared}""")
    }

    /**
     * Builds the file descriptor an upload sends; size 8 and application/pdf match report.pdf
     * downloaded with the eight-byte body "PDF-DATA".
     */
    private fun stored(fileName: String, origin: String = "IO") =
        """{"fileId":"$fileName","fileName":"$fileName","size":8,"mimeType":"application/pdf","origin":"$origin","shared":false}"""

    @Test
    fun appsDownloadListEncodeOpenShareAndDeleteTheirFiles() {
        // Two players with different slugs show that each app's private files are kept apart.
        val savings = run(configured(), slug = "savings")
        val wallet = run(configured(), slug = "wallet")

        assertEquals("""resolve {"fileId":"report.pdf","fileName":"report.pdf","size":8,"mimeType":"application/pdf","origin":"IO","shared":false}""",
            savings.download("report.pdf", "PDF-DATA"))
        // A second download under a taken name is stored as report-0.pdf instead of replacing the
        // first.
        assertTrue(savings.download("report.pdf", "PDF-2").contains("\"fileName\":\"report-0.pdf\""))
        assertTrue(savings.download("terms.txt", "TERMS", shared = true).contains("\"shared\":true"))
        // Only savings' private files are listed, in this order; the shared terms.txt is absent.
        assertEquals(listOf("report-0.pdf", "report.pdf"),
            Regex("\"fileName\":\"([^\"]+)\"").findAll(savings.answer("fileList")).map { it.groupValues[1] }.toList())
        // wallet has no files of its own but can encode the shared terms.txt, while savings'
        // private report.pdf is not found for it.
        assertEquals("resolve []", wallet.answer("fileList"))
        assertEquals("resolve {\"encoding\":\"base64\",\"fileEncoded\":\"VEVSTVM=\"}", wallet.answer("fileEncode", """{"fileName":"terms.txt","shared":true}"""))
        assertEquals("reject \"Ralrirel.FileServiceError.file.not.found\"", wallet.answer("fileEncode", """{"fileName":"report.pdf"}"""))
        assertEquals("resolve {\"encoding\":\"base64\",\"fileEncoded\":\"UERGLURBVEE=\"}", savings.answer("fileEncode", """{"fileName":"report.pdf"}"""))

        // Opening starts ACTION_VIEW on a FileProvider content URI with read permission granted,
        // and that URI reads back the first download's bytes, not the report-0.pdf copy.
        assertEquals("resolve {}", savings.answer("fileOpen", """{"fileName":"report.pdf"}"""))
        val view = shadowOf(savings.activity).nextStartedActivity
        assertEquals("${Intent.ACTION_VIEW} application/pdf $provider", "${view.action} ${view.type} ${view.data?.authority}")
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("PDF-DATA", String(savings.activity.contentResolver.openInputStream(view.data!!)!!.readBytes()))
        // Sharing wraps an ACTION_SEND in a chooser, with the same content URI as EXTRA_STREAM.
        assertEquals("resolve {}", savings.answer("fileShare", """{"fileName":"report.pdf"}"""))
        val chooser = shadowOf(savings.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${Intent.ACTION_CHOOSER} ${Intent.ACTION_SEND} ${view.data}",
            "${chooser.action} ${send.action} ${send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}")

        assertEquals("resolve {}", savings.answer("fileDelete", """{"fileName":"report.pdf"}"""))
        // The quoted name matches only a whole "report.pdf" value, so the check holds while
        // report-0.pdf remains.
        assertTrue(savings.answer("fileList").let { it.contains("report-0.pdf") && !it.contains("\"report.pdf\"") })
    }

    @Test
    fun badNamesMissingFilesAndEmptyDownloadsAreRefused() {
        val app = run(configured(), slug = "savings")
        // A .exe name and a 201-character name (197 plus ".pdf") are both rejected before any
        // request reaches the server, as the zero request count confirms.
        assertEquals("reject \"Ralrirel.FileServiceError.invalidExtension\"", app.answer("fileDownload", """{"url":"${server.url("/f")}","fileName":"tool.exe"}"""))
        assertEquals("reject \"Ralrirel.FileServiceError.file.name.is.too.big\"", app.answer("fileDownload", """{"url":"${server.url("/f")}","fileName":"${"n".repeat(197)}.pdf"}"""))
        assertEquals(0, server.requestCount)
        // An empty body fails the download and stores nothing, so opening that name later finds no
        // file; a name starting with ../ is not found, and deleting an absent file is rejected.
        assertEquals("reject \"Ralrirel.FileServiceError.failed.to.download\"", app.download("empty.pdf", ""))
        assertEquals("reject \"Ralrirel.FileServiceError.file.not.found\"", app.answer("fileOpen", """{"fileName":"empty.pdf"}"""))
        assertEquals("reject \"Ralrirel.FileServiceError.file.not.found\"", app.answer("fileShare", """{"fileName":"../x.pdf"}"""))
        assertEquals("reject \"Ralrirel.FileServiceError.failedToDeleteFile\"", app.answer("fileDelete", """{"fileName":"empty.pdf"}"""))
    }

    @Test
    fun uploadsSendAStoredFileAsBodyOrAsMultipartPart() {
        val app = run(configured(), slug = "savings")
        app.download("report.pdf", "PDF-DATA")
        // Drains the download's request so the next takeRequest returns the upload.
        server.takeRequest()
        val url = server.url("/up")

        server.enqueue(MockResponse().setBody("ok"))
        // With file, the stored bytes are the whole request body under the chosen method, and the
        // reply resolves with the response text and status.
        assertTrue(app.answer("httpUpload", """{"url":"$url","method":"POST","file":${stored("report.pdf")}}""").startsWith("resolve {\"data\":\"ok\",\"status\":200"))
        server.takeRequest().let { assertEquals("POST PDF-DATA", "${it.method} ${it.body.readUtf8()}") }

        server.enqueue(MockResponse().setBody("ok"))
        // With multipartData, file entries become parts with filename, content type and length,
        // and value entries become plain parts; the assertions pin the exact header text of each.
        app.answer("httpUpload", """{"url":"$url","method":"PUT","multipartData":[{"field":"doc","file":${stored("report.pdf")}},{"field":"note","value":"hi"}]}""")
        server.takeRequest().body.readUtf8().let {
            assertTrue(it, it.contains("Content-Disposition: form-data; name=\"doc\"; filename=\"report.pdf\"\r\nContent-Type: application/pdf\r\nContent-Length: 8\r\n\r\nPDF-DATA\r\n"))
            assertTrue(it, it.contains("Content-Disposition: form-data; name=note\r\nContent-Length: 2\r\n\r\nhi\r\n"))
        }

        // A descriptor whose origin is CLOUD is rejected as unrecognized.
        assertEquals("reject \"Ralrirel.FileServiceError.origin.unrecognized\"",
            app.answer("httpUpload", """{"url":"$url","method":"POST","file":${stored("report.pdf", origin = "CLOUD")}}"""))
    }

    @Test
    fun pickedFilesComeBackThroughThePlayerAndCanBeEncodedAndUploaded() {
        val app = run(configured(), slug = "savings")
        // Writes a four-byte file in the app's external files folder and gives it a content URI
        // through the same provider, as a picker result would carry.
        val picked = File(app.activity.getExternalFilesDir("ralrirel"), "scan.png").apply { writeText("PNG!") }
        val uri = FileProvider.getUriForFile(app.activity, provider, picked)
        // Answers the picker: checks the request code of the started activity, keeps its intent
        // and returns the given result code with the picked URI as data, yielding the intent and
        // the reply.
        fun pick(method: String, result: Int): Pair<Intent, String> {
            lateinit var request: Intent
            val answer = app.answer(method, """{"fileExtension":["png"],"allowsMultipleSelection":false}""") {
                val started = shadowOf(app.activity).nextStartedActivityForResult
                assertEquals(2019, started.requestCode)
                request = started.intent
                shadowOf(app.activity).receiveResult(request, result, Intent().setData(uri))
            }
            return request to answer
        }

        val (document, answer) = pick("filePickerOpen", Activity.RESULT_OK)
        // The png extension becomes an image/png MIME filter on ACTION_OPEN_DOCUMENT.
        assertEquals("${Intent.ACTION_OPEN_DOCUMENT} [image/png]", "${document.action} ${document.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList()}")
        // The picked file's id isn't known in advance, so it is read from the reply before the
        // whole reply is compared; size 4 is the length of "PNG!".
        val fileId = Regex("\"fileId\":\"([^\"]+)\"").find(answer)!!.groupValues[1]
        assertEquals("""resolve [{"fileId":"$fileId","fileName":"scan.png","size":4,"mimeType":"image/png","origin":"PICKER","shared":false}]""", answer)
        // Encoding and upload reach the picked file by its fileId with origin PICKER.
        assertEquals("resolve {\"encoding\":\"base64\",\"fileEncoded\":\"UE5HIQ==\"}", app.answer("fileEncode", """{"fileId":"$fileId"}"""))
        server.enqueue(MockResponse())
        app.answer("httpUpload", """{"url":"${server.url("/up")}","method":"POST","file":{"fileId":"$fileId","fileName":"scan.png","size":4,"mimeType":"image/png","origin":"PICKER","shared":false}}""")
        assertEquals("PNG!", server.takeRequest().body.readUtf8())

        val (image, cancelled) = pick("fileImagePickerOpen", Activity.RESULT_CANCELED)
        assertEquals("${Intent.ACTION_PICK} image/* resolve []", "${image.action} ${image.type} $cancelled")
    }
}
