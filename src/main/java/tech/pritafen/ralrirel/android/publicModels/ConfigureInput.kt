/*
 * Bundles configure settings: context, version and environment key are required, while the rest
 * have defaults.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.content.Context

data class ConfigureInput(
    val context: Context,
    val version: String,
    val environmentKey: String,
    val certificatePinningConfig: CertificatePinningConfig? = null,
    val debugMode: Boolean = false,
    val prefetchResources: Boolean = false,
    val alternativeInfrastructure: AlternativeInfrastructure? = null,
    var maxConfigureTimeout: Long? = 20000L,
    var showWorkspaceBanner: Boolean = false,
    val theme: ThemeConfig? = null
)
