/*
 * Pairs a required slug with a required title as one value.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppOnBottomSimulation (
    val slug: String,
    val title: String
)
