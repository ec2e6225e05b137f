/*
 * Sends one HTTP request with the service's shared client and turns the response into an
 * HttpResponseDTO. The service fills in the request from the method and params. It checks the
 * response for errors before the body is read. It also supplies the body text and the header map.
 */
package app.bridge

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO

suspend fun executeHttpRequest(
    url: String,
    httpService: HttpService,
    params: HttpCallParams,
    method: HttpMethod
): HttpResponseDTO {
    val client = httpService.httpClient
    val builder = HttpRequestBuilder().apply {
        // The URL is set first, then prepareRequest adds the method and params to the same
        // builder.
        url(url)
        httpService.prepareRequest(this, method, params)
    }
    val response = HttpStatement(builder, client).execute()
    // This check runs before the body is read, so an error response is dealt with before any
    // conversion.
    httpService.checkHttpErrors(params.config, response)
    val responseText = httpService.getTextResponse(response = response)
    val status = response.status.value
    val message = response.status.description
    // toUniqueMap is an extension declared inside HttpService, so with(httpService) is needed to
    // call it.
    val headers = with(httpService) { response.headers.toUniqueMap() }
    return HttpResponseDTO(
        data = responseText,
        status = status,
        statusText = message,
        headers = headers
    )
}
