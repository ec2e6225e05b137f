/*
 * Supplies a lambda that renders one byte as two lowercase hex digits.
 */
package app.crypto

object HexByteFormatter {
    // Custom byte-to-hex converter
    val hexFormatter: (Byte) -> String = { byte ->
        "%02x".format(byte)
    }
}
