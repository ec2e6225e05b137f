/*
 * Turns a raw JSON bridge message string into a BridgeMessageInput and keeps the original text
 * next to the parsed fields.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonParser

class BridgeUtils {
    companion object {
        fun toBridgeMessageInput(message: String): BridgeMessageInput {
            val bridgeMessageJson = JsonParser.parseString(message).asJsonObject
            val methodName = bridgeMessageJson["methodName"].asString
            val promiseId = bridgeMessageJson["promiseId"].asString
            // args must be a JSON object. An array, a primitive or a missing key throws here, as
            // does a missing methodName or promiseId above.
            val argsJson = bridgeMessageJson["args"].asJsonObject

            return BridgeMessageInput(
                rawMessageFromBridge = message,
                methodName = methodName,
                promiseId = promiseId,
                args = argsJson
            )
        }
    }
}
