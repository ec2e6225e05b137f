package tech.pritafen.ralrirel.android.service.model

/**
 * Custom exception class for HTTP errors
 */
class HttpError(
    val response: HttpErrorResponse,
    var request: HttpErrorRequest = HttpErrorRequest()
) : Exception()
