/*
 * Holds a url, nullable HttpConfig, target file name and shared flag (default false).
 */
package tech.pritafen.ralrirel.android.service.model

data class DownloadInput(
    val url: String,
    val httpConfig: HttpConfig?,
    val fileName: String,
    val shared: Boolean = false,
)
