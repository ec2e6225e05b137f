/*
 * Pairs a workspace id with its app state as a response object.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppWorkspaceResponseDTO (
	val id: String,
	val state: RalrirelAppStateDTO
)
