/*
 * Holds one key and value pair as a data class with value equality.
 */
package app.support

data class UrlParams(val key: String, val value: String)
