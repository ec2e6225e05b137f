/*
 * Lists two picker kinds, image and document, with no data attached to either.
 */
package tech.pritafen.ralrirel.android.service.model

enum class FilePickerType(){
    IMAGE,
    DOCUMENT
}
