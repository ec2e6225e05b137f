/*
 * Bundles a WebFlowInput with a persistent-storage flag as one immutable value.
 */
package tech.pritafen.ralrirel.android.service.model

data class WebFlowActivityExtraModel(
    val webFlowInput: WebFlowInput,
    val persistentStorage: Boolean
)
