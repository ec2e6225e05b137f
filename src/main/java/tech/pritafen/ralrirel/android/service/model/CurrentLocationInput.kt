/*
 * A flag choosing whether a current-location lookup asks for high accuracy.
 */
package tech.pritafen.ralrirel.android.service.model

data class CurrentLocationInput(val enableHighAccuracy: Boolean)
