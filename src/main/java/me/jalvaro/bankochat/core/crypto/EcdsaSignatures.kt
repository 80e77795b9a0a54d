/*
 * Converts ECDSA signatures between DER, a SEQUENCE of two INTEGERs, and a fixed 64-byte form of
 * two 32-byte big-endian halves. derToP1363 parses through local readers sharing one cursor, then
 * left-pads each integer with place. p1363ToDer strips leading zeros and adds a sign byte in
 * derInteger, using derLength for each length field.
 */
package me.jalvaro.bankochat.core.crypto

import java.security.GeneralSecurityException

/** Converts ECDSA signatures between P1363 (raw r||s) and DER (ASN.1). */
object EcdsaSignatures {
    private const val SIZE = 32

    @Throws(GeneralSecurityException::class)
    fun derToP1363(der: ByteArray): ByteArray {
        var pos = 0

        // Reads the next byte as unsigned and advances the cursor, throwing once past the end.
        fun byte(): Int = der.getOrNull(pos++)?.toInt()?.and(0xFF)
            ?: throw GeneralSecurityException("Truncated signature.")

        // Short form is one byte under 0x80; otherwise its low seven bits count the length bytes
        // that follow, e.g. 0x81 0x90 gives 144.
        fun length(): Int {
            val first = byte()
            if (first < 0x80) return first
            var value = 0
            repeat(first and 0x7F) { value = (value shl 8) or byte() }
            return value
        }

        fun integer(): ByteArray {
            if (byte() != 0x02) throw GeneralSecurityException("Malformed signature.")
            val count = length()
            if (count <= 0 || count > der.size - pos) {
                throw GeneralSecurityException("Malformed signature.")
            }
            val value = der.copyOfRange(pos, pos + count)
            pos += count
            return value
        }

        if (byte() != 0x30) throw GeneralSecurityException("Malformed signature.")
        // The SEQUENCE length must cover exactly the rest of the input.
        if (length() != der.size - pos) throw GeneralSecurityException("Malformed signature.")
        val r = integer()
        val s = integer()
        if (pos != der.size) throw GeneralSecurityException("Malformed signature.")

        val out = ByteArray(SIZE * 2)
        place(r, out, 0)
        place(s, out, SIZE)
        return out
    }

    fun p1363ToDer(signature: ByteArray): ByteArray {
        require(signature.size == SIZE * 2) { "Signature must be 64 bytes." }
        val body = derInteger(signature, 0) + derInteger(signature, SIZE)
        return byteArrayOf(0x30) + derLength(body.size) + body
    }

    @Throws(GeneralSecurityException::class)
    private fun place(value: ByteArray, target: ByteArray, offset: Int) {
        var start = 0
        // Strips leading zeros but keeps at least one byte, so a 33-byte value with a 0x00 sign
        // byte fits in 32.
        while (start < value.size - 1 && value[start] == 0.toByte()) start++
        val length = value.size - start
        if (length > SIZE) throw GeneralSecurityException("Signature component too large.")
        // Right-aligns the value, leaving zeros to its left.
        value.copyInto(target, offset + SIZE - length, start, value.size)
    }

    private fun derInteger(source: ByteArray, offset: Int): ByteArray {
        var start = offset
        // Keeps the last byte, so an all-zero half encodes as a single 0x00.
        while (start < offset + SIZE - 1 && source[start] == 0.toByte()) start++
        val value = source.copyOfRange(start, offset + SIZE)
        // A set high bit would read as negative, so 0x00 is prefixed, e.g. a value starting 0x80
        // becomes 33 bytes.
        val padded = if (value[0].toInt() and 0x80 != 0) byteArrayOf(0) + value else value
        return byteArrayOf(0x02) + derLength(padded.size) + padded
    }

    private fun derLength(length: Int): ByteArray = when {
        length < 0x80 -> byteArrayOf(length.toByte())
        // Long-form lengths use 0x81 for one following byte and 0x82 for two.
        length < 0x100 -> byteArrayOf(0x81.toByte(), length.toByte())
        else -> byteArrayOf(0x82.toByte(), (length ushr 8).toByte(), length.toByte())
    }
}
