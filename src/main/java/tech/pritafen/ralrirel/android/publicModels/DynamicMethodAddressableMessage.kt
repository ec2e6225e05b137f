package tech.pritafen.ralrirel.android.publicModels

/**
 * All four fields are required non-null strings; equality needs promiseId, slug,
 * rawMessageFromOrigin and ralrirelMachineInstanceId all to match.
 */
data class DynamicMethodAddressableMessage(
    val promiseId: String,
    val slug: String,
    val rawMessageFromOrigin: String,
    val ralrirelMachineInstanceId: String
)
