package tech.pritafen.ralrirel.android.service.model

/**
 * Data transfer object representing extra parameters for an Ralrirel application.
 *
 * @property cid The cid value associated with the application.
 */
data class RalrirelAppExtrasDTO(
    val cid: String,
)
