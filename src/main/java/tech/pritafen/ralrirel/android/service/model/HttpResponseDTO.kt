/*
 * Holds an HTTP response's nullable body, status code, status text and headers.
 */
package tech.pritafen.ralrirel.android.service.model

data class HttpResponseDTO(
    val data: String?,
    val status: Int,
    val statusText: String,
    val headers: Map<String, String>
) {
    /**
     * Hashes the same four properties the generated equals compares, so equal objects hash
     * equally; a null body contributes 0.
     */
    override fun hashCode(): Int {
        var result = data?.hashCode() ?: 0
        result = 31 * result + status.hashCode()
        result = 31 * result + statusText.hashCode()
        result = 31 * result + headers.hashCode()
        return result
    }
}
