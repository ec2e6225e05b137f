/*
 * Value wrapper holding a single androidx Fragment.
 */
package tech.pritafen.ralrirel.android.publicModels

import androidx.fragment.app.Fragment

data class RunInFrameOutput(
    val fragment: Fragment
)
