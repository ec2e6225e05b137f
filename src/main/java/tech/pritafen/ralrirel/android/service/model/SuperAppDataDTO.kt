/*
 * Bundles env, optional safe-area insets, two version strings and a platform string defaulting to
 * android.
 */
package tech.pritafen.ralrirel.android.service.model

import tech.pritafen.ralrirel.android.models.SafeAreaInsets

data class SuperAppDataDTO(val env: String, val safeAreaInsets: SafeAreaInsets?, val platform: String = "android", val ralrirelVersion: String, val version: String)
