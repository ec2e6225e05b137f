/*
 * Runs executeHttpRequest under a coroutine time limit, which HttpService works out from the
 * call's config.
 */
package app.bridge

import kotlinx.coroutines.withTimeout
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO

suspend fun executeHttpRequestWithTimeout(
    url: String,
    httpService: HttpService,
    params: HttpCallParams,
    method: HttpMethod
): HttpResponseDTO {
    // If either the config or its timeout is null, resolveTimeout receives null.
    val timeout = params.config?.timeout
    val resolvedTimeout = httpService.resolveTimeout(timeout)
    // When the limit passes, withTimeout cancels the request and throws
    // TimeoutCancellationException.
    return withTimeout(resolvedTimeout) {
        executeHttpRequest(
            url = url,
            httpService = httpService,
            params = params,
            method = method
        )
    }
}
