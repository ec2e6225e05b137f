/*
 * Pairs a slug with a flag for whether it runs as a frame.
 */
package tech.pritafen.ralrirel.android.publicModels

data class RalrirelAppErrorContext(
    val slug: String,
    val runningAsFrame: Boolean
)
