/*
 * Copies a response body into a file in chunks of up to 8 KiB, after the service's error check.
 */
package app.bridge

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.io.File
import kotlin.io.appendBytes
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.DownloadInput

suspend fun writeResponseToFile(
    response: HttpResponse,
    httpService: HttpService,
    input: DownloadInput,
    targetFile: File,
) {
    val channel: ByteReadChannel = response.call.body()
    httpService.checkHttpErrors(input.httpConfig, response, false)
    // The outer loop takes up to 8192 bytes per pass until the channel closes, and the inner loop
    // empties each packet.
    while (!channel.isClosedForRead) {
        val packet = channel.readRemaining(
            limit = 8 * 1024L
        )

        while (!packet.endOfInput) {
            val bytes = packet.readBytes()
            // appendBytes adds to whatever the file already holds; nothing here empties the file
            // first.
            targetFile.appendBytes(bytes)
        }
    }
}
