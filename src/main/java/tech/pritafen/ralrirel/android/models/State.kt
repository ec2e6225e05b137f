/*
 * Groups a view's permissions, Extras, bootstrap URL, developer email, public key, title and slug.
 * Every field is required and non-null.
 */
package tech.pritafen.ralrirel.android.models

data class State(
    val view: String,
    val permissions: List<Permission>,
    val extras: Extras,
    val miniAppBootstrapUrl: String,
    val developerEmail: String,
    val publicKey: String,
    val title: String,
    val slug: String
)
