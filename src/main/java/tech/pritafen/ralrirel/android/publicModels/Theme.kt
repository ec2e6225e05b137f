/*
 * Holds a nullable background colour kept as a plain string, not as a parsed colour value.
 */
package tech.pritafen.ralrirel.android.publicModels

data class Theme(val backgroundColor: String?)
