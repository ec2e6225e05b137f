/*
 * Holds a success flag with an output and error message that both default to null.
 */
package tech.pritafen.ralrirel.android.service.model

data class WebFlowActivityResultExtraModel(
    val success: Boolean,
    val webFlowOutput: WebFlowOutput? = null,
    val errorMessage: String? = null,
)
