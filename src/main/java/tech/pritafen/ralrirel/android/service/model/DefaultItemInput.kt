package tech.pritafen.ralrirel.android.service.model

/**
 * Represents the input required to load a default item.
 *
 * @property useSharedStorage A boolean flag indicating whether shared storage should be used.
 *                             Defaults to `false`.
 */
data class DefaultItemInput(
    val useSharedStorage: Boolean? = false,
)
