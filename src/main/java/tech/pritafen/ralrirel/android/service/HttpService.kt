package tech.pritafen.ralrirel.android.service

import android.os.Build
import android.util.Log
import app.bridge.DownloadWithTimeout
import app.bridge.HttpClientConfigurer
import app.bridge.executeHttpRequestWithTimeout
import app.bridge.MultipartFormBuilder
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.ParametersBuilder
import io.ktor.http.contentType
import io.ktor.util.InternalAPI
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import tech.pritafen.ralrirel.android.service.model.DownloadInput
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpConfig
import tech.pritafen.ralrirel.android.service.model.HttpError
import tech.pritafen.ralrirel.android.service.model.HttpErrorResponse
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO
import tech.pritafen.ralrirel.android.utils.JsonUtils

@OptIn(InternalAPI::class)
class HttpService {

    val httpClient : HttpClient
    private var gson: Gson = JsonUtils.getBaseGson()

    private val DEFAULT_HTTP_TIMEOUT: Long = 60_000
    private val HEADER_CONTENT_TYPE = "content-type"

    constructor(okHttp: OkHttpClient.Builder) {
        httpClient = generateHttpClient(okHttp)
    }

    constructor() {
        httpClient = generateHttpClient(OkHttpClient.Builder())
    }

    constructor(engine: HttpClientEngine) {
        httpClient = HttpClient(engine)
    }

    /**
     * On Android APIs up to 24, the query values of the url that contain characters outside
     * the unreserved set (for example "é", '[' or ']') are URL-encoded here.
     *
     * NOTE: The [] brackets become `%5B` and `%5D` on these APIs,
     * while on newer APIs the url is returned "as is".
     *
     * @param url plain url to be fixed
     * @return a fixed url for API <= 24
     */
    private fun fixUrlEncodingOnOlderApis(url: String): String {
        // Newer APIs return the url untouched; only API 24 and below are rebuilt.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) return url

        // The raw path and query keep their percent-encoding, so encoded separators and spaces
        // are not taken for plain ones.
        val uri = URI(url)
        val base = StringBuilder().append(uri.scheme).append("://").append(uri.authority).append(uri.rawPath ?: "")
        val query = uri.rawQuery

        // A repeated query name keeps only its last value, and any fragment is dropped because the
        // rebuilt url uses only scheme, authority, path and query. A value is everything after
        // the first "="; a name with no "=" gets an empty value.
        val map = mutableMapOf<String, String>()
        query?.split("&")?.forEach { it ->
            val pair = it.split("=", limit = 2)
            map[pair[0]] = pair.getOrElse(1) { "" }
        }

        if (map.isEmpty()) return url

        val encodedPairs = map.map { entry ->
            val v = if (entry.value.matches(Regex("^[a-zA-Z0-9\\-_.~]*$"))) {
                entry.value
            } else {
                URLEncoder.encode(URLDecoder.decode(entry.value, "UTF-8"), "UTF-8")
            }
            "${entry.key}=${v}"
        }
        val queriesJoined = encodedPairs.joinToString("&")

        return base.append("?").append(queriesJoined).toString()
    }

    /**
     * It will check if an http response is successful (status < 300)
     * otherwise, it throws an HttpError
     *
     * @param response The response of a http call
     *
     * @throws HttpError
     */
    suspend fun checkHttpErrors(config: HttpConfig?, response: HttpResponse, forceBodyAsText: Boolean = true) {
        if (response.status.value < 300) return //ok, no error

        // With forceBodyAsText false the body is never read, so the error carries an empty body.
        val responseBody = if (!forceBodyAsText) "" else response.bodyAsText()
        val newError = HttpError(
            HttpErrorResponse(
                responseBody,
                response.status.value,
                response.headers.toUniqueMap()
            )
        )

        // The request headers are copied onto the error so callers can see what was sent.
        config?.headers?.let { newError.request.headers = it }
        throw(newError)
    }

    /**
     * Prepare the body (the request context) based on some httpMethod and its httpArgs
     *
     * @param httpMethod e.g: POST, PUT, GET...
     * @param httpArgs the parameters and configs of the actual HTTP request
     */
    fun prepareRequest(builder: HttpRequestBuilder, httpMethod: HttpMethod, httpArgs: HttpCallParams):HttpRequestBuilder {
        builder.method = httpMethod.ktorMethod
        val headers = httpArgs.config?.headers?.asJsonObject

        var contentTypeModified = false
        // Header lookup ignores case and the value is lowercased, so "Multipart/Form-Data;
        // boundary=x" still matches.
        val contentType: String? = headers?.entrySet()?.firstOrNull { it -> it.key.equals(HEADER_CONTENT_TYPE, ignoreCase = true) }?.value?.asString?.lowercase()

        if (contentType != null && contentType.contains("multipart/form-data")) {
            processMultipartFormData(builder, httpArgs)
            contentTypeModified = true
        }

        if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
            processFormUrlEncoded(builder, httpArgs)
            contentTypeModified = true
        }

        // A missing or empty content type defaults to JSON; a JSON body is set only when data has
        // a non-empty string form.
        if (contentType.isNullOrEmpty() || contentType.startsWith("application/json")) {
            builder.contentType(ContentType.Application.Json)
            contentTypeModified = true
            if (httpArgs.data != null && httpArgs.data.toString().isNotEmpty()) {
                builder.setBody(gson.toJson(httpArgs.data))
            }
        }

        val data = httpArgs.data
        // A raw ByteArray is set last and overrides any body set above.
        if (data is ByteArray) {
            builder.setBody(data as ByteArray)
        }

        headers?.let {
            for (key in headers.keySet()) {
                // The content type header is skipped in any spelling once contentType was set, so
                // it is not added a second time.
                if (key.equals(HEADER_CONTENT_TYPE, ignoreCase = true) && contentTypeModified) {
                    continue
                }

                builder.header(key, headers[key].asString)
            }
        }
        return builder
    }

    private fun processMultipartFormData(builder: HttpRequestBuilder, httpArgs: HttpCallParams) {
        builder.contentType(ContentType.MultiPart.FormData)
        val data = httpArgs.data ?: throw Exception("Ralrirel.MultipartFormDataError.dataIsEmpty")
        // Multipart data must be a non-empty map; null or empty data throws the dataIsEmpty error.
        val map = data as LinkedTreeMap<*,*>
        if (map.isEmpty()) throw Exception("Ralrirel.MultipartFormDataError.dataIsEmpty")

        val finalContent = formData { MultipartFormBuilder(map).buildFormData(this) }
        builder.setBody(MultiPartFormDataContent(finalContent))
        // bodyType is cleared because the body is already prepared content rather than an object
        // to be serialized.
        builder.bodyType = null
    }

    fun resolveTimeout(timeoutFromConfig: Long?): Long {
        // Null, zero or negative values fall back to 60000 ms.
        return if (timeoutFromConfig != null && timeoutFromConfig > 0) timeoutFromConfig else DEFAULT_HTTP_TIMEOUT
    }


    private fun processFormUrlEncoded(builder: HttpRequestBuilder, httpArgs: HttpCallParams) {
        builder.contentType(ContentType.Application.FormUrlEncoded)

        // Every key and value must be a String; the first other type throws, while no data or an
        // empty map leaves no body.
        val map = httpArgs.data as LinkedTreeMap<*,*>?
        if (!map.isNullOrEmpty()) {
            val paramsBuilder = ParametersBuilder()
            map.forEach { entry ->
                val key = entry.key
                val value = entry.value
                if (key is String && value is String) {
                    paramsBuilder.append(key, value)
                } else {
                    throw Exception("Ralrirel.FormUrlEncoded.onlyStringsAllowed")
                }
            }

            val parameters = paramsBuilder.build()

            builder.setBody(FormDataContent(parameters))
            builder.bodyType = null
        }
    }

    private fun generateHttpClient(okHttp: OkHttpClient.Builder): HttpClient {
        // Zero disables OkHttp's own timeouts, leaving limits to the coroutine timeout used by the
        // call and download methods.
        okHttp.connectTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)

        return HttpClient(OkHttp, HttpClientConfigurer(okHttp))
    }

    /**
     * Retrieve the content of the response as a text plain, this method safely
     * handles binary content, so it never fails. In case that the response is an
     * image or a binary content, a text will be returned indicating that the
     * binary content is unsupported.
     *
     * @param response the returned HttpResponse obtained after the http call
     * @return the text representation of the answer body OR "[unsupported binary content]")
     */
    suspend fun getTextResponse(response: HttpResponse): String {
        return try {
            response.bodyAsText()
        } catch (ex: Exception) {
            Log.e("HttpService", "bodyAsText content unsupported (${ex.message})")
            "[unsupported binary content (${response.headers["Content-Type"]})]"
        }
    }

    /**
     * Mapping headers using its keys + values with no duplication (for example,
     * duplicated multiple Set-Cookies into one unique String)
     */
    fun Headers.toUniqueMap(): Map<String, String> {
        val headersMap = HashMap<String, String>()
        // Names are lowercased and repeated values joined with ", ", so two Set-Cookie headers
        // become one entry "a=1, b=2".
        this.entries().forEach { it ->
            headersMap[it.key.lowercase()] = it.value.joinToString(", ")
        }

        return headersMap
    }

    @Throws(TimeoutCancellationException::class)
    suspend fun callHttpMethod(httpMethod: HttpMethod, args: HttpCallParams): HttpResponseDTO {
        val url = args.url

        if (url.isNullOrEmpty()) throw Exception("url.invalid")

        val fixedUrl = fixUrlEncodingOnOlderApis(url)
        // The request runs on the IO dispatcher inside executeHttpRequestWithTimeout,
        // using the url after API fixing.
        return withContext(Dispatchers.IO) { executeHttpRequestWithTimeout(fixedUrl, this@HttpService, args, httpMethod) }
    }

    @Throws(TimeoutCancellationException::class)
    suspend fun downloadFile(args: DownloadInput, file: File) {
        if (args.url.isEmpty()) throw Exception("url.invalid")
        return withContext(Dispatchers.IO) { DownloadWithTimeout(this@HttpService, args, file).download() }
    }
}
