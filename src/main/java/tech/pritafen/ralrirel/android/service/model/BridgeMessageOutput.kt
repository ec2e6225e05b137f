/*
 * A reply matched to its request by method name and promise id; all three fields carry Gson's
 * @Expose.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.annotations.Expose

data class BridgeMessageOutput(
    @Expose
    val methodName: String,

    @Expose
    val promiseId: String,

    @Expose
    val res: Any?
)
