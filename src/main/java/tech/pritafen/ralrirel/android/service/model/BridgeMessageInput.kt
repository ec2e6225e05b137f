/*
 * A parsed bridge message: its raw text, method name, promise id and JSON arguments.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonElement

data class BridgeMessageInput(
    val rawMessageFromBridge: String,
    val methodName: String,
    val promiseId: String,
    val args: JsonElement
)
