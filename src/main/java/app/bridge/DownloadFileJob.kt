/*
 * Streams a GET download into a file using the ktor client of an HttpService. The request builder
 * gets the URL first, then HttpService.prepareRequest applies the download's HTTP config, and only
 * then is the statement prepared and executed.
 */
package app.bridge

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url

import java.io.File

import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.DownloadInput
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpMethod

class DownloadFileJob(
    private val httpService: HttpService,
    private val input: DownloadInput,
    private val targetFile: File
) {
    /**
     * The response is passed to writeResponseToFile, which writes it into targetFile.
     */
    suspend fun download() {
        val client = httpService.httpClient

        val requestBuilder = HttpRequestBuilder().apply {
            url(input.url)

            httpService.prepareRequest(
                builder = this,
                httpMethod = HttpMethod.GET,
                httpArgs = HttpCallParams(url = input.url, config = input.httpConfig)
            )
        }

        // prepareGet forces the GET method on the builder before building the statement
        client.prepareGet(requestBuilder).execute {
            // Runs inside execute, so the response stays open while it is written and is released
            // when this block returns.
            writeResponseToFile(it, httpService, input, targetFile)
        }
    }
}
