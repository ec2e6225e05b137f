/*
 * Holds separate light and dark themes, and either one may be null.
 */
package tech.pritafen.ralrirel.android.publicModels

data class ThemeConfig(
    val light: Theme?,
    val dark: Theme?
)
