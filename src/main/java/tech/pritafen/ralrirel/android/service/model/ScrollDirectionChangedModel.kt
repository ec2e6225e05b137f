package tech.pritafen.ralrirel.android.service.model

/**
 * Wraps one scroll direction as the payload of a change event.
 */
data class ScrollDirectionChangedModel(
    val direction: ScrollDirection,
)
