/*
 * Maps file extensions to MIME types, lowercasing each extension before the lookup.
 */
package app.bridge

import android.webkit.MimeTypeMap

class MimeTypeResolver {
    fun toMimeTypes(extensions: Array<String>?): Array<String> {
        // A null array gives an empty result, but a single unknown extension makes the whole call
        // throw.
        if (extensions == null) return emptyArray()
        return extensions.map { ext ->
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext.lowercase())
                ?: throw Exception("FileServiceError.InvalidExtension")
        }.toTypedArray()
    }
}
