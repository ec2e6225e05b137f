/*
 * Value type pairing a namespace with a method name; equality compares both.
 */
package tech.pritafen.ralrirel.android.publicModels

data class ExposedMethodDescriptor (val namespace: String, val methodName: String)
