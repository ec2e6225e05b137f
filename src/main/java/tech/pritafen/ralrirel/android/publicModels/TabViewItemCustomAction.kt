/*
 * Pairs an Android Context with a callback that takes no arguments and returns nothing, for use as
 * a tab item's custom action.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.content.Context

data class TabViewItemCustomAction(
    val context: Context,
    val action: () -> Unit,
)
