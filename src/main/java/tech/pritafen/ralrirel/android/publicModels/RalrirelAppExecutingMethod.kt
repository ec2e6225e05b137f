/*
 * Value type holding a slug and a version string, compared by both.
 */
package tech.pritafen.ralrirel.android.publicModels

data class RalrirelAppExecutingMethod(val slug: String, val version: String)
