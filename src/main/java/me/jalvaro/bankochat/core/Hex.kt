package me.jalvaro.bankochat.core

/** Lowercase hex encoding of byte arrays, as fingerprints and call tokens use it. */
object Hex {
    private const val DIGITS = "0123456789abcdef"

    fun encode(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            out.append(DIGITS[(b.toInt() shr 4) and 0xF]).append(DIGITS[b.toInt() and 0xF])
        }
        return out.toString()
    }

    /** Either case is read. Throws IllegalArgumentException on an odd length or a non-hex digit. */
    fun decode(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Hex needs an even number of digits." }
        return ByteArray(hex.length / 2) { i ->
            ((digit(hex[2 * i]) shl 4) or digit(hex[2 * i + 1])).toByte()
        }
    }

    private fun digit(c: Char): Int =
        Character.digit(c, 16).also { require(it >= 0) { "Not a hex digit: $c" } }
}
