/*
 * Hides exact message sizes by putting a four-byte length field in front of the payload and
 * rounding the total up to a multiple of 256 bytes. The bytes after the payload stay zero, and
 * unpad reads the field back to return only the payload.
 */
package me.jalvaro.bankochat.core.net

import java.net.ProtocolException

import me.jalvaro.bankochat.core.Bytes

/**
 * Pads a message so that its true size is not visible.
 *
 * Every payload is prefixed with its length and extended up to the next block multiple, so the
 * exact length of a short message is not obvious. [unpad] strips the padding again.
 */
object MessagePadding {

    private const val BLOCK = 256

    /** Adds padding up to the next block multiple. */
    fun pad(payload: ByteArray): ByteArray {
        // Ceiling division: a 10-byte payload needs 14 bytes, which fits one block of 256, while a
        // 253-byte payload needs 257 bytes, which takes two blocks.
        val blocks = (4 + payload.size + BLOCK - 1) / BLOCK
        val padded = ByteArray(blocks * BLOCK)
        Bytes.writeInt(padded, 0, payload.size)
        payload.copyInto(padded, destinationOffset = 4)
        return padded
    }

    /** Removes the padding. Fails on damaged lengths. */
    @Throws(ProtocolException::class)
    fun unpad(padded: ByteArray): ByteArray {
        if (padded.size < 4) throw ProtocolException("Padded message too short.")
        val length = Bytes.readInt(padded, 0)
        if (length < 0 || length > padded.size - 4) throw ProtocolException("Invalid padded length.")
        return padded.copyOfRange(4, 4 + length)
    }
}
