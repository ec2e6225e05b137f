/*
 * Adapts HttpService calls into RalrirelAppHttpResponseDTO results. Each verb method only passes
 * its HttpMethod to executeRequest, which runs the call, turns a JSON body into a parsed Gson tree
 * and copies the status, status text and headers. Failures come out in three forms: an HttpError
 * becomes a SuperAppServiceError carrying the response data, status and headers; a timeout becomes
 * a plain Exception with a fixed message; and any other exception is logged and rethrown
 * unchanged.
 */
package app.bridge

import android.util.Log
import com.google.gson.JsonParser
import kotlinx.coroutines.TimeoutCancellationException
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.RalrirelAppHttpError
import tech.pritafen.ralrirel.android.service.model.RalrirelAppHttpErrorResponse
import tech.pritafen.ralrirel.android.service.model.RalrirelAppHttpResponseDTO
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpError
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO
import tech.pritafen.ralrirel.android.service.model.SuperAppServiceError
import tech.pritafen.ralrirel.android.utils.JsonUtils

class RalrirelHttpService(var httpService: HttpService) {

    private val gson = JsonUtils.getBaseGson()

    suspend fun get(params: HttpCallParams): RalrirelAppHttpResponseDTO {
        return executeRequest(HttpMethod.GET, params)
    }

    suspend fun post(params: HttpCallParams): RalrirelAppHttpResponseDTO {
        return executeRequest(HttpMethod.POST, params)
    }

    suspend fun put(params: HttpCallParams): RalrirelAppHttpResponseDTO {
        return executeRequest(HttpMethod.PUT, params)
    }

    suspend fun delete(params: HttpCallParams): RalrirelAppHttpResponseDTO {
        return executeRequest(HttpMethod.DELETE, params)
    }

    suspend fun patch(params: HttpCallParams): RalrirelAppHttpResponseDTO {
        return executeRequest(HttpMethod.PATCH, params)
    }

    suspend fun head(params: HttpCallParams): RalrirelAppHttpResponseDTO {
        return executeRequest(HttpMethod.HEAD, params)
    }

    suspend fun options(params: HttpCallParams): RalrirelAppHttpResponseDTO {
        return executeRequest(HttpMethod.OPTIONS, params)
    }

    suspend fun executeRequest(
        method: HttpMethod,
        params: HttpCallParams
    ): RalrirelAppHttpResponseDTO {
        try {
            val intern: HttpResponseDTO = httpService.callHttpMethod(
                method,
                params
            )
            var data: Any? = intern.data
            // The header lookup uses the lowercase key exactly. The prefix test accepts
            // parameters, as in "application/json; charset=utf-8", and other types keep the data
            // as it came. With a JSON type the data must be a String, or the cast throws and the
            // generic catch below logs and rethrows it.
            val contentType = intern.headers["content-type"]
            if (contentType?.startsWith("application/json") == true) {
                data = JsonParser.parseString(data as String)
            }
            return RalrirelAppHttpResponseDTO(
                data,
                intern.status,
                intern.statusText,
                intern.headers
            )
        } catch (httpError: HttpError) {
            Log.e("RalrirelAppHttpService", "HttpError on request", httpError)
            val res = httpError.response
            var data: Any? = res.data

            // The error body gets the same JSON parsing, so callers see a parsed tree in both the
            // success and the error case.
            val contentType = res.headers["content-type"]
            if (contentType?.startsWith("application/json") == true) {
                data = JsonParser.parseString(data as String)
            }

            val err = RalrirelAppHttpError(
                RalrirelAppHttpErrorResponse(
                    data,
                    res.status,
                    res.headers
                )
            )
            // Request headers from the failed call are copied onto the error only when present.
            val headers = httpError.request.headers
            if (headers != null) {
                err.request.headers = headers
            }
            throw SuperAppServiceError(err)
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is itself an Exception, so this catch must stay ahead
            // of the generic one to produce the fixed message.
            throw Exception("Ralrirel.HttpServiceError.timeOutExceeded")
        } catch (generic: Exception) {
            // Other cancellations also land here and are logged before being rethrown.
            Log.e("RalrirelAppHttpService", "GenericException on request", generic)
            throw generic
        }
    }
}
