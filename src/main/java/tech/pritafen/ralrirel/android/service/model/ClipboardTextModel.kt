/*
 * Wraps a single non-null text string for clipboard use.
 */
package tech.pritafen.ralrirel.android.service.model

data class ClipboardTextModel(val text: String)
