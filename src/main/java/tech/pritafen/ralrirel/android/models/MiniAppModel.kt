/*
 * Declares a top-level array of two domain suffixes; its elements stay mutable.
 */
package tech.pritafen.ralrirel.android.models

val AUTHORIZED_DOMAIN_SUFFIX = arrayOf("apps.vendor.example", "platform.example")
