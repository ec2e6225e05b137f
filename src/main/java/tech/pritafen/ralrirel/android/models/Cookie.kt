package tech.pritafen.ralrirel.android.models

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class Cookie(val name: String, val value: String, val domain: String, val path: String, val maxAge: Int) {
    // Builds the cookie string, expiring maxAge seconds from now
    fun toCookieString(): String {
        val calendar = Calendar.getInstance()
        // A zero or negative maxAge yields an expiry now or in the past.
        calendar.add(Calendar.SECOND, maxAge)
        val expiryDate = calendar.time

        // Format the expiration date for the cookie
        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
        // Cookie expiry dates are written in GMT; without this the device's time zone would be
        // printed.
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        val formattedExpiryDate = dateFormat.format(expiryDate)

        return "$name=$value; domain=$domain; path=$path; expires=$formattedExpiryDate"
    }
}
