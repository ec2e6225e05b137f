/*
 * Wraps a single string of code in one immutable value.
 */
package tech.pritafen.ralrirel.android.service.model

data class WebFlowInjectJsInput(
    val code: String,
)
