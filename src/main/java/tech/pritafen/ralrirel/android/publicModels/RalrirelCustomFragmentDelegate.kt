package tech.pritafen.ralrirel.android.publicModels

import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel

/*
 * Interface used to send messages and data to a custom fragment.
 */
interface RalrirelCustomFragmentDelegate {
  /**
   * Sends the new scroll direction to the custom fragment holding this delegate.
   */
  fun notifyScrollDirectionChanged(direction: ScrollDirectionChangedModel) : Unit
}
