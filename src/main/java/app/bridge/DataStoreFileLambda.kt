/*
 * Supplies, as a no-argument function, the no-backup preferences file for one store name.
 */
package app.bridge

import android.content.Context
import java.io.File

class DataStoreFileLambda(private val context: Context, private val name: String) : () -> File {
    override operator fun invoke(): File {
        return DataStoreFiles.getDataStoreFile(context, name)
    }
}
