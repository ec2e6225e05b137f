/*
 * Names, by string id, the scheduled local push to cancel.
 */
package tech.pritafen.ralrirel.android.service.model

data class CancelLocalPushInput(val id:String)
