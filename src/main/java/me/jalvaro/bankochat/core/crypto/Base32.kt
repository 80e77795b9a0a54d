/*
 * Converts bytes to and from unpadded base32 text by pushing bits through an int accumulator,
 * taking five bits per character and eight per byte.
 */
package me.jalvaro.bankochat.core.crypto

import java.io.ByteArrayOutputStream

/** RFC 4648 base32 without padding. */
object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun encode(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): String {
        // Capacity is the rounded-up character count, e.g. 3 bytes give 24 bits and (24+4)/5 = 5
        // characters.
        val out = StringBuilder((length * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        for (index in offset until offset + length) {
            buffer = (buffer shl 8) or (data[index].toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
            // Keeps only the fewer than five unused bits, so the accumulator never grows past 12
            // bits.
            buffer = buffer and ((1 shl bits) - 1)
        }
        // Leftover bits are left-aligned and zero-filled to make one final character.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }

    fun decode(text: String): ByteArray? {
        val out = ByteArrayOutputStream(text.length * 5 / 8)
        var buffer = 0
        var bits = 0
        for (char in text) {
            val value = ALPHABET.indexOf(char.uppercaseChar())
            // Lowercase letters are accepted, but any other character, including '=' padding,
            // makes the whole decode return null.
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                out.write(buffer shr (bits - 8))
                bits -= 8
            }
            // Fewer than eight bits left at the end are dropped rather than written as a byte.
            buffer = buffer and ((1 shl bits) - 1)
        }
        return out.toByteArray()
    }
}
