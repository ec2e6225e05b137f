/*
 * Lists the ways an app can be opened.
 */
package tech.pritafen.ralrirel.android.models

/**
 * type holds each constant's lowercase string form.
 */
enum class RalrirelAppOpenType(val type: String) {
    WORKSPACE("workspace"),
    RUN("run"),
}
