/*
 * Fills a Ktor form from a map whose keys must be strings and whose values are either plain text
 * or file descriptors.
 */
package app.bridge

import com.google.gson.internal.LinkedTreeMap

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.core.buildPacket
import io.ktor.utils.io.core.writeFully

import tech.pritafen.ralrirel.android.service.model.MultipartFileDescriptor

class MultipartFormBuilder(private val fields: LinkedTreeMap<*, *>) {
    fun buildFormData(formBuilder: FormBuilder) {
        fields.forEach { (key, value) ->
            if (key !is String) throw Exception("Ralrirel.MultipartFormDataError.onlyStringsKeysAreAllowed")
            when (value) {
                is String -> formBuilder.append(key, value)
                is MultipartFileDescriptor -> formBuilder.appendInput(
                    "\"${value.fieldName}\"",
                    Headers.build {
                        append(HttpHeaders.ContentDisposition, "filename=\"${value.fileName}\"")
                        append(HttpHeaders.ContentType, value.mimeType)
                    },
                    size = value.data.size.toLong()
                ) { buildPacket { writeFully(value.data) } }
                else -> throw Exception("Ralrirel.MultipartFormDataError.unsupportedDataOnMultipart")
            }
        }
    }
}
