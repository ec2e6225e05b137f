/*
 * Options for closing an app; a null closeStack means unset, which differs from false.
 */
package tech.pritafen.ralrirel.android.service.model

data class CloseRalrirelAppOptions(val closeStack: Boolean?)
