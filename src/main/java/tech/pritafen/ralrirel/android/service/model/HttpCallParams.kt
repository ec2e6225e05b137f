/*
 * Groups the URL, payload and config for an HTTP call, each defaulting to null.
 */
package tech.pritafen.ralrirel.android.service.model

data class HttpCallParams(
    val url: String? = null,
    val data: Any? = null,
    val config: HttpConfig? = null
)
