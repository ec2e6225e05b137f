package app.bridge

import app.ralrirel.SuperAppInstance
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO

/**
 * Fetches a shared workspace; the JSON body is returned as the response data.
 */
class WorkspaceApi(private val superApp: SuperAppInstance) {
    suspend fun fetchWorkspace(workspaceId: String): HttpResponseDTO {
        // shareApi is a template with one slot: "<server>/%s" with "ws-tabs" gives
        // "<server>/ws-tabs".
        val url = String.format(superApp.environmentProvider.environment.shareApi, workspaceId)
        // Status handling is left to the service; its DTO is returned as is.
        return superApp.superAppService.httpService.callHttpMethod(HttpMethod.GET, HttpCallParams(url))
    }
}
