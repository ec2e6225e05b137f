/*
 * Declares an enum with exactly one constant, doNotAnswer, and no fields.
 */
package tech.pritafen.ralrirel.android.service.model

enum class SpecialReturnTypes(){
    doNotAnswer;
}
