/*
 * Enumerates location permission errors, of which invalidType is the only constant.
 */
package tech.pritafen.ralrirel.android.service.model

enum class LocationPermissionError {
    invalidType
}
