/*
 * Holds an optional tab index, which may be null, for changing the current tab.
 */
package tech.pritafen.ralrirel.android.models

data class ChangeCurrentTabOptions(val index: Int?)
