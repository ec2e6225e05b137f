/*
 * Carries an optional file name or id, plus a shared flag that defaults to false.
 */
package tech.pritafen.ralrirel.android.service.model

data class EncodeInput(
    val fileName: String? = null,
    val fileId: String? = null,
    val shared: Boolean = false
)
