/*
 * Holds one nullable selector string, declared var so it can be reassigned.
 */
package tech.pritafen.ralrirel.android.service.model

data class WebUIFocusModel(
    var querySelector: String?,
)
