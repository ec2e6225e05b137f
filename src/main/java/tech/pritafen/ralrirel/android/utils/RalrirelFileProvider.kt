/*
 * Empty FileProvider subclass; all behavior comes from the androidx FileProvider.
 */
package tech.pritafen.ralrirel.android.utils

import androidx.core.content.FileProvider

class RalrirelFileProvider() : FileProvider() {
}
