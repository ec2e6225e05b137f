/*
 * Pairs a permission string with its reason; equality compares both fields.
 */
package tech.pritafen.ralrirel.android.models

data class Permission(val reason: String, val permission: String)
