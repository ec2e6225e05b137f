/*
 * Holds one cached string value together with its Long timestamp.
 */
package app.bridge

data class CacheEntry(
    val value: String,
    val timestamp: Long
)
