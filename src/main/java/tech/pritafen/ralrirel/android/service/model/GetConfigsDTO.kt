package tech.pritafen.ralrirel.android.service.model

/**
 * Configuration data transfer object
 * Contains configuration information for mini app and super app
 */
data class GetConfigsDTO(
    val miniAppData: MiniAppDataDTO,
    val superAppData: SuperAppDataDTO
)
