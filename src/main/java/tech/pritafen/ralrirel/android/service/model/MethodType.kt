/*
 * Splits methods into two kinds, NATIVE and RAW, and MethodOnMemory.type holds one of them.
 */
package tech.pritafen.ralrirel.android.service.model

enum class MethodType {
    NATIVE,
    RAW,
}
