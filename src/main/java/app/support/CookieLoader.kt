/*
 * Builds a list holding at most one cookie from an albCookie string of the form key=value, scoped
 * to the bootstrap URL's host.
 */
package app.support

import tech.pritafen.ralrirel.android.models.Cookie
import java.net.URI

object CookieLoader {
    fun buildAlbCookies(bootstrapUrl: String, albCookie: String): ArrayList<Cookie> {
        val cookies = ArrayList<Cookie>()

        if (albCookie.isEmpty()) {
            return cookies
        }
        val albSplit = albCookie.split("=")
        // A value that itself contains '=' splits into more than two parts and yields an empty
        // list.
        if (albSplit.size != 2) {
            return cookies
        }
        val albKey = albSplit[0]
        val albValue = albSplit[1]
        val bootstrapHost = URI(bootstrapUrl).host ?: ""
        // Path "/" with a lifetime of 3600 * 48 = 172800; a URL without a host gives an empty
        // domain.
        cookies.add(Cookie(albKey, albValue, bootstrapHost, "/", 3600 * 48))
        return cookies
    }
}
