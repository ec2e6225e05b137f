/*
 * Manages one mini app's files in app-specific external storage, along with files the user picks
 * through the system picker, and offers list, download, encode, open, share and delete operations.
 * Stored files sit flat in one directory. buildFileName prefixes each name with a SHA-256 hex
 * digest of the app slug, or of the app group id for shared files, and listFiles returns only
 * files carrying the current prefix. storageFile also checks that every resolved path stays
 * directly inside that directory. Picked files are not copied: pickFiles records each chosen URI
 * in pickedFiles under a random id, and encodeSelected later reads the content back through that
 * id.
 */
package app.bridge

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.crypto.DigestUtil
import app.ralrirel.StateRecovery
import app.ralrirel.SuperAppInstance
import app.loader.BasePlayerActivity
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.ralrirel.android.service.model.DeleteFileInput
import tech.pritafen.ralrirel.android.service.model.DownloadInput
import tech.pritafen.ralrirel.android.service.model.RalrirelFile
import tech.pritafen.ralrirel.android.service.model.EncodeInput
import tech.pritafen.ralrirel.android.service.model.EncodeOutput
import tech.pritafen.ralrirel.android.service.model.FileOriginEnum
import tech.pritafen.ralrirel.android.service.model.FilePickerType
import tech.pritafen.ralrirel.android.service.model.OpenFileInput
import tech.pritafen.ralrirel.android.service.model.OpenFilePickerInput
import tech.pritafen.ralrirel.android.service.model.SelectedFileInMemory
import tech.pritafen.ralrirel.android.service.model.ShareFileInput

class FileService(
    private val superApp: SuperAppInstance,
    private val mimeTypeResolver: MimeTypeResolver
        ) {
    /**
     * Maps the random UUID that pickFiles returns as fileId to the picked file's URI and name.
     */
    private val pickedFiles = HashMap<String, SelectedFileInMemory>()

    fun listFiles(): List<RalrirelFile> {
        var result = listOf<RalrirelFile>()
        getStorageDir()?.let { dir ->
            if (dir.exists()) {
                val files = dir.listFiles()
                // An empty name gives just the prefix, which is the digest followed by "-".
                val filePrefix = buildFileName("", false)
                files?.forEach { file ->
                    val nameParts = file.name.split("-")
                    // A hex digest contains no "-", so it is the whole first part:
                    // "<digest>-a-b.pdf" splits into "<digest>", "a", "b.pdf" and matches.
                    if (nameParts[0] == filePrefix.replace("-", "")) {
                        // Removing the prefix leaves the name the app sees, for example "a-b.pdf",
                        // which also serves as its fileId.
                        val visibleName = file.name.replace(filePrefix, "")
                        result = result.plus(
                            RalrirelFile(
                                fileId = visibleName,
                                fileName = visibleName,
                                size = file.length().toInt(),
                                mimeType = getMimeType(file.name),
                                origin = FileOriginEnum.IO,
                                shared = false
                            )
                        )
                    }
                }
                // Sorting is left to FileNameComparator, built over case-insensitive order.
                result = result.sortedWith(FileNameComparator(String.CASE_INSENSITIVE_ORDER))
            }
        }
        return result
    }

    suspend fun downloadFile(download: DownloadInput): RalrirelFile {
        // Overlong names are rejected before anything touches the disk.
        if (download.fileName.length > 200) {
            throw Exception("Ralrirel.FileServiceError.file.name.is.too.big")
        }
        // The directory is null when external storage is unavailable.
        val dir = getStorageDir() ?: throw Exception("Ralrirel.FileServiceError.failed.to.save")
        // uniqueFileName checks the extension and picks a name that does not overwrite an existing
        // file.
        val file = File(dir.path, uniqueFileName(download.fileName, dir, download.shared))
        superApp.superAppService.httpService.downloadFile(download, file)
        // A file that is still empty after the transfer counts as a failed download.
        if (file.length().toInt() != 0) {
            // Dropping everything up to the first "-" removes the digest prefix:
            // "<digest>-my-file.pdf" becomes "my-file.pdf".
            val fileName =file.name.split('-').drop(1).joinToString(separator = "-")
            return RalrirelFile(
                fileId = fileName,
                fileName = fileName,
                mimeType = getMimeType(file.name),
                size = file.length().toInt(),
                origin = FileOriginEnum.IO,
                shared = download.shared
            )
        } else {
            throw Exception("Ralrirel.FileServiceError.failed.to.download")
        }
    }

    fun encode(args: EncodeInput): EncodeOutput {
        val dir = getStorageDir()
        val fileName = args.fileName
        val fileId = args.fileId
        // The lambda throws its own exception with the error key whenever fileName and fileId are
        // both null.
        requireNotNull(fileName ?: fileId) { throw Exception("Ralrirel.FileServiceError.encode.fileName.or.fileId.required") }
        // fileId takes precedence and reads a picked file held in memory; otherwise fileName names
        // a stored file, with shared choosing the prefix.
        return if (fileId != null) {
            encodeSelected(fileId)
        } else if (fileName != null) {
                encodeFile(storageFile(dir, fileName, args.shared ?: false))
        } else {
            throw Exception("Ralrirel.FileServiceError.origin.unrecognized")
        }
    }

    fun openFile(fileInput: OpenFileInput) {
        val ctx = StateRecovery.getOrCreateContext(superApp.instanceId)
        val activity = ctx.getAndroidUIContext()
        // storageFile throws the not-found error for names that would resolve outside the
        // directory, before the existence check runs.
        val file = storageFile(getStorageDir(), fileInput.fileName, fileInput.shared ?: false)
        if (file.exists()) {
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(file.toContentUri(fileInput.fileName), getMimeType(file.path))
                        // Lets the receiving app read the content URI without holding storage
                        // permissions itself.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                activity.startActivity(intent)
                return
            } catch (ex: ActivityNotFoundException) {
                // No installed app handles this MIME type; any other failure, such as FileProvider
                // rejecting the path, becomes the cannot-open error below.
                throw Exception("Ralrirel.FileServiceError.no.app.available.to.open.this.file.type")
            } catch (ex: Exception) {
                throw Exception("Ralrirel.FileServiceError.cannot.open.file")
            }
        }
        // Reached only when the file does not exist, because the success path returns early.
        throw Exception("Ralrirel.FileServiceError.file.not.found")
    }

    fun shareFile(fileInput: ShareFileInput) {
        val ctx = StateRecovery.getOrCreateContext(superApp.instanceId)
        val activity = ctx.getAndroidUIContext()
        val file = storageFile(getStorageDir(), fileInput.fileName, fileInput.shared ?: false)
        if (file.exists()) {
            try {
                val intent =
                    Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_STREAM, file.toContentUri(fileInput.fileName))
                        type = getMimeType(file.path)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                // Wrapping the intent in a chooser shows the system share sheet.
                val shareIntent = Intent.createChooser(intent, "Share")
                activity.startActivity(shareIntent)
                return
            } catch (ex: ActivityNotFoundException) {
                throw Exception("Ralrirel.FileServiceError.no.app.available.to.share.this.file.type")
            } catch (ex: Exception) {
                throw Exception("Ralrirel.FileServiceError.cannot.share.file")
            }
        }
        throw Exception("Ralrirel.FileServiceError.file.not.found")
    }

    fun deleteFile(fileInput: DeleteFileInput) {
        val dir =
            getStorageDir()
                ?: throw Exception("Ralrirel.FileServiceError.file.do.not.found")
        val file = storageFile(dir, fileInput.fileName, fileInput.shared ?: false)
        // The result of delete() is not checked; only a missing file raises an error.
        if (file.exists()) {
            file.delete()
        } else {
            throw Exception("Ralrirel.FileServiceError.failedToDeleteFile")
        }
    }

    suspend fun pickDocuments(input: OpenFilePickerInput): List<RalrirelFile> =
        pickFiles(input, FilePickerType.DOCUMENT)


    /**
     * Suspends until the picker activity supplies the chosen URIs, then maps each URI to a
     * RalrirelFile with origin PICKER and a fresh id.
     */
    suspend fun pickFiles(input: OpenFilePickerInput, filePickerType: FilePickerType): List<RalrirelFile> {
        val resultToReturn = mutableListOf<RalrirelFile>()
        val ctx = StateRecovery.getOrCreateContext(superApp.instanceId)
        val activity = ctx.activity
        // The cast throws ClassCastException if the current activity is not a BasePlayerActivity.
        val ralrirelActivity = activity as BasePlayerActivity
        val uris = when (filePickerType) {
                FilePickerType.IMAGE ->
                    suspendCancellableCoroutine<Set<Uri>> { cont ->
                        val intent =
                            Intent(Intent.ACTION_PICK).apply {
                                type = "image/*"
                                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypeResolver.toMimeTypes(input.fileExtension))
                                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.allowsMultipleSelection)
                            }
                        ralrirelActivity.startActivityForResult(intent, 2019)
                        // The continuation is stored on the activity, and the coroutine stays
                        // suspended until that continuation is resumed with the set of chosen
                        // URIs.
                        ralrirelActivity.filePickerContinuation = cont
                    }
                else ->
                    suspendCancellableCoroutine<Set<Uri>> { cont ->
                        val intent =
                            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                // All other types use the document picker, limited to openable
                                // content and filtered by the same MIME list.
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = "*/*"
                                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypeResolver.toMimeTypes(input.fileExtension))
                                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.allowsMultipleSelection)
                            }
                        ralrirelActivity.startActivityForResult(intent, 2019)
                        ralrirelActivity.filePickerContinuation = cont
                    }
            }
        for (uri in uris) {
            val fileName = uri.getDisplayName(activity)
            // Stays -1 when the provider reports no SIZE column or no row.
            var size = -1L
            activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst() && sizeIndex != -1) size = cursor.getLong(sizeIndex)
            }
            val id = UUID.randomUUID().toString()
            // A URI with no resolvable name is skipped: it goes neither into the result nor into
            // pickedFiles.
            fileName?.let {
                val mimeType = activity.contentResolver.getType(uri) ?: ""
                resultToReturn.add(
                    RalrirelFile(
                        fileId = id,
                        fileName = it,
                        size = size.toInt(),
                        mimeType = mimeType,
                        shared = false,
                        origin = FileOriginEnum.PICKER
                    )
                )
                // Keeping the URI lets encodeSelected read the content later through the returned
                // fileId.
                pickedFiles.put(id, SelectedFileInMemory(id, fileName, uri))
            }
        }
        return resultToReturn
    }

    fun encodeSelected(fileId: String): EncodeOutput {
        // Only ids issued by pickFiles on this instance are found.
        val selectedFile = pickedFiles[fileId] ?: throw Exception("Ralrirel.FileServiceError.fileNotFound")
        val ctx = StateRecovery.getOrCreateContext(superApp.instanceId)
        val activity = ctx.getAndroidUIContext()
        val uri = selectedFile.url
        val cursor = activity.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )
        val inputStream: InputStream?
        if (cursor != null) {
            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            // The stream opens only when the query returned a cursor; with a null cursor the
            // stream stays null and the output is an empty string.
            inputStream = activity.contentResolver.openInputStream(uri)
            cursor.close()
        } else {
            inputStream = null
        }
        // The whole stream is read into memory, with no size cap here, unlike encodeFile.
        val base64File: String = inputStream?.use { it.readBytes() }.encodeToBase64()
        return EncodeOutput(
            encoding = "base64",
            fileEncoded = base64File.trim()
        )
    }

    private fun uniqueFileName(fileName: String, dir: File, shared: Boolean): String {
        val fileNameWithRalrirelContext = buildFileName(fileName, shared)
        // The prefixed name is split on every dot, and the last piece is taken as the extension,
        // so a name needs at least one dot.
        val nameAndExt = fileNameWithRalrirelContext.split(".")
        if (nameAndExt.size < 2) {
            throw Exception("Ralrirel.FileServiceError.invalidExtension")
        }
        val ext = nameAndExt[nameAndExt.size - 1]
        // The remaining pieces are joined with no separator.
        val name = nameAndExt.dropLast(1).joinToString("")

        // The extension must appear, lower-cased, in the FileExtensions allowlist.
        if (!FileExtensions.extensions.contains(ext.lowercase(Locale.ROOT))) {
            throw Exception("Ralrirel.FileServiceError.invalidExtension")
        }

        var counter = 0
        // The first candidate is the prefixed name itself; on each collision the loop tries
        // "<digest>-report-0.pdf", then "-1", and so on.
        var file = storageFile(dir, fileName, shared)
        while (file.exists()) {
            file = File(dir, "$name-$counter.$ext")
            counter++
        }
        // Only the name is returned, and the caller joins it with the directory.
        return file.name
    }

    private fun storageFile(dir: File?, fileName: String, shared: Boolean): File {
        val file = File(dir, buildFileName(fileName, shared))
        // With a null directory, the comparison falls back to the canonical working directory.
        val base = (dir ?: File("")).canonicalFile
        // Rejects names that contain a path separator: "sub/a.pdf" resolves to a parent
        // "<digest>-sub", which is not the storage directory, so the call throws.
        if (file.canonicalFile.parentFile != base) {
            throw Exception("Ralrirel.FileServiceError.file.not.found")
        }
        return file
    }

    fun buildFileName(fileName: String, shared: Boolean): String {
        // Falls back to an empty string when there is no current app context, and that empty
        // string still gets hashed.
        var slugOrGroupId =
            superApp.superAppContext?.currentRalrirelAppContext?.slug ?: ""
        val appGroupId = superApp.superAppContext?.currentRalrirelAppContext?.appGroup?.id
        // Shared files use the app group id when one exists and the slug otherwise, so apps in the
        // same group reach the same shared files.
        if (shared) {
            if (appGroupId != null) {
                slugOrGroupId = appGroupId
            }
        }
        return DigestUtil.sha256Hex(slugOrGroupId).plus("-").plus(fileName)
    }

    fun getStorageDir(): File? {
        val ctx = StateRecovery.getOrCreateContext(superApp.instanceId)
        // This is app-specific external storage under "ralrirel". It can be null when that storage is
        // unavailable.
        return ctx.getAndroidContext().getExternalFilesDir("ralrirel")
    }

    companion object {
        fun encodeFile(file: File): EncodeOutput {
            return if (file.exists()) {
                // The limit is 10 MiB (10 × 1024 × 1024 bytes); larger files are rejected rather
                // than read.
                if (file.length().toInt() <= 10485760) {
                    // The buffer is sized from the file length, so the whole file is read in a
                    // single read call.
                    val bytes = ByteArray(file.length().toInt())
                    try {
                        FileInputStream(file).use { it.read(bytes) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        throw Exception("Ralrirel.FileServiceError.encode.file.read.error")
                    }
                    val value = bytes.encodeToBase64()
                    // Base64.DEFAULT inserts line breaks every 76 characters and ends with a
                    // newline; trim removes only that trailing newline.
                    EncodeOutput(encoding = "base64", fileEncoded = value.trim())
                } else {
                    throw Exception("Ralrirel.FileServiceError.encode.file.too.large")
                }
            } else {
                throw Exception("Ralrirel.FileServiceError.file.not.found")
            }
        }

        private fun getMimeType(fileName: String): String =
            MimeTypeMap.getFileExtensionFromUrl(fileName)?.let {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
            } ?: "application/octet-stream"

        private fun Uri.getDisplayName(activity: Activity): String? {
            var displayName: String? = null

            // Only content URIs are queried; other schemes go straight to the path fallback.
            if (scheme == "content") {
                try {
                    activity.contentResolver.query(this, null, null, null, null)?.use { cursor ->
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (cursor.moveToFirst() && nameIndex != -1) {
                            displayName = cursor.getString(nameIndex)
                        }
                    }
                } catch (e: Exception) {
                    // A failed query is logged, and the name then comes from the last path
                    // segment.
                    Log.e("FileService", "Failed to get file name from content resolver: $this", e)
                }
            }

            // Handle null or blank names
            if (displayName.isNullOrBlank()) {
                val lastPart = path?.substringAfterLast('/') // safely get last part
                displayName = if (lastPart.isNullOrBlank()) null else lastPart
            }

            return displayName
        }
    }

    fun File.toContentUri(fileName: String): Uri {
        val context = superApp.runtimeHolder.getAndroidContext()
        // Below Android N a plain file URI is returned; from N onward a FileProvider content URI
        // is used.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(this)
        } else {
            // The visible name is passed as the display name, so receivers see it without the
            // digest prefix.
            FileProvider.getUriForFile(
                context,
                context.packageName + ".ralrirel.file.provider",
                this,
                fileName
            )
        }
    }
}

/**
 * A null array encodes to an empty string rather than throwing.
 */
private fun ByteArray?.encodeToBase64(): String = if (this == null) "" else Base64.encodeToString(this, Base64.DEFAULT)
