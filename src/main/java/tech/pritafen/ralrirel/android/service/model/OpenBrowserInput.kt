/*
 * Carries a nullable URL and a nullable in-app flag for opening a browser.
 */
package tech.pritafen.ralrirel.android.service.model

data class OpenBrowserInput(
    val url: String?,
    val inApp: Boolean?
)
