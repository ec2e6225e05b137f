package tech.pritafen.ralrirel.android.service.model

import com.google.gson.annotations.Expose

/**
 * Represents an HTTP error specific to an Ralrirel application.
 *
 * @property response The response details associated with the HTTP error.
 * @property request The request details associated with the HTTP error. This defaults to an empty request.
 */
class RalrirelAppHttpError(
    @Expose
    val response: RalrirelAppHttpErrorResponse,
    @Expose
    var request: RalrirelAppHttpErrorRequest = RalrirelAppHttpErrorRequest(),
) : Exception()
