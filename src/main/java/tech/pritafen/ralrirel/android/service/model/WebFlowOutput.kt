/*
 * Each instance gets its own empty mutable list of recorded navigations by default.
 */
package tech.pritafen.ralrirel.android.service.model

data class WebFlowOutput (
  val recordedNavigation: MutableList<RecordedNavigation> = mutableListOf()
)
