/*
 * Lists the three permission failure kinds, named in lowercase.
 */
package tech.pritafen.ralrirel.android.service.model

enum class PermissionError {
    checkPermissionFailed, requestPermissionFailed, invalidPermission
}
