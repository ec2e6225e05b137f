/*
 * Builds the body of an upload request from a single file or from multipart fields, then passes
 * the adjusted HttpCallParams to the HTTP service with the input's method. File contents come from
 * FileService as Base64 text, either from a picker selection or from the storage directory, and
 * are decoded back to raw bytes before sending. A single file takes precedence: multipart data is
 * used only when no file is given, and with neither the params go through unchanged.
 */
package app.bridge

import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.internal.LinkedTreeMap
import java.io.File
import tech.pritafen.ralrirel.android.service.model.RalrirelAppUploadInput
import tech.pritafen.ralrirel.android.service.model.RalrirelFile
import tech.pritafen.ralrirel.android.service.model.FileOriginEnum
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpConfig
import tech.pritafen.ralrirel.android.service.model.MultipartFileDescriptor

class AppUploader(
    private val ralrirelAppHttpService: RalrirelHttpService,
    private val fileService: FileService
) {

    suspend fun upload(input: RalrirelAppUploadInput, params: HttpCallParams): Any? {
        var finalParams = params

        if (input.file != null) {
            val bytes = readFileBytes(input.file)
            finalParams = finalParams.copy(data = bytes)
        } else if (input.multipartData != null) {
            val multipartMap = LinkedTreeMap<String, Any>()

            for (fd in input.multipartData) {
                if (fd.file != null) {
                    val fileBytes = readFileBytes(fd.file)
                    val descriptor = MultipartFileDescriptor(
                        data = fileBytes,
                        fileName = fd.file.fileName,
                        mimeType = fd.file.mimeType,
                        fieldName = fd.field
                    )
                    multipartMap[fd.field] = descriptor
                } else {
                    // A field with no file and no value is sent as an empty string, and a repeated
                    // field name keeps only its last entry.
                    multipartMap[fd.field] = fd.value ?: ""
                }
            }

            // The headers are deep-copied so that adding the content type leaves the caller's
            // config untouched; with no config or no headers, a fresh object is used.
            var headers = finalParams.config?.headers?.deepCopy()?.asJsonObject ?: JsonObject()
            headers.addProperty("content-type", "multipart/form-data")

            val newConfig = finalParams.config?.copy(headers = headers) ?: HttpConfig(headers = headers)
            finalParams = finalParams.copy(data = multipartMap, config = newConfig)
        }

        return ralrirelAppHttpService.executeRequest(input.method, finalParams)
    }

    /**
     * Any origin other than PICKER or IO throws.
     */
    fun readFileBytes(ralrirelFile: RalrirelFile): ByteArray {
        val encoded = when (ralrirelFile.origin) {
            FileOriginEnum.PICKER -> fileService.encodeSelected(ralrirelFile.fileId)
            FileOriginEnum.IO -> {
                val storageDir = fileService.getStorageDir()
                val fileName = fileService.buildFileName(ralrirelFile.fileId, ralrirelFile.shared)
                val ioFile = File(storageDir, fileName)
                FileService.encodeFile(ioFile)
            }
            else -> throw Exception("Ralrirel.FileServiceError.origin.unrecognized")
        }

        return Base64.decode(encoded.fileEncoded, Base64.DEFAULT)
    }
}
