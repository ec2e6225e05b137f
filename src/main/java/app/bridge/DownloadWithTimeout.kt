/*
 * Runs a DownloadFileJob under a coroutine timeout from httpService.resolveTimeout. That method
 * receives null when the input has no HTTP config or timeout. If the timeout is exceeded, the
 * download is cancelled with TimeoutCancellationException.
 */
package app.bridge

import java.io.File

import kotlinx.coroutines.withTimeout

import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.DownloadInput

class DownloadWithTimeout(
    private val httpService: HttpService,
    private val input: DownloadInput,
    private val targetFile: File,
) {
    suspend fun download() {
        val timeout = input.httpConfig?.timeout
        val effectiveTimeout = httpService.resolveTimeout(timeout)
        withTimeout(effectiveTimeout) {
            DownloadFileJob(
                httpService = httpService, input = input, targetFile = targetFile
            ).download()
        }
    }
}
