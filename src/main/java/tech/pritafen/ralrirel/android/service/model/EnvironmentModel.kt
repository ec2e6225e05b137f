/*
 * Groups an environment name, the share and config API strings, and a public key.
 */
package tech.pritafen.ralrirel.android.service.model

data class EnvironmentModel(
	val envName: String,
	val shareApi: String,
	val configApi: String,
	val ralrirelPubKey: String
)
