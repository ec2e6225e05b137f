package tech.pritafen.ralrirel.android.service.model

/**
 * Constant names matter if serialized by name; renaming changes output.
 */
enum class GeolocationStatus {
    GRANTED,      // Permission granted
    DENIED,       // Permission denied
    UNAVAILABLE,  // Location unavailable
    BLOCKED,      // Permission blocked
    LIMITED       // Limited accuracy
}
