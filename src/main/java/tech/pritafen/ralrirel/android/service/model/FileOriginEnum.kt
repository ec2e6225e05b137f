/*
 * Names where a file came from; each constant carries a matching string value.
 */
package tech.pritafen.ralrirel.android.service.model

enum class FileOriginEnum(val value: String) {
    IO("IO"),
    PICKER("PICKER");
    companion object {
        /**
         * Returns null when no value matches; the comparison is case-sensitive.
         */
        fun fromValue(value: String) = values().find { it.value == value }
    }
}
