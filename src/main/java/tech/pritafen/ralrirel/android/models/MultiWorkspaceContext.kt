/*
 * Holds the multi-workspace state; with the defaults it is disabled and has no cookie, so it can
 * be built with no arguments.
 */
package tech.pritafen.ralrirel.android.models

data class MultiWorkspaceContext(
    val enabled: Boolean = false,
    val albCookie: String? = null
)
