/*
 * Records a method's type, namespace and name with a suspending handler that takes
 * SharedMethodParams and may return null.
 */
package tech.pritafen.ralrirel.android.service.model

import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

data class MethodOnMemory(
    val type: MethodType,
    val namespace: String,
    val methodName: String,
    val fn: suspend (SharedMethodParams) -> Any?
)
