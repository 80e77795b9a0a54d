/*
 * Big-endian packing: byte 0 holds the highest eight bits, so writeInt of 0x01020304 stores 01 02
 * 03 04.
 */
package me.jalvaro.bankochat.core

/** Big-endian integers in byte arrays, for frame lengths and nonce counters. */
object Bytes {
    fun writeInt(buffer: ByteArray, offset: Int, value: Int) {
        for (i in 0 until 4) buffer[offset + i] = (value ushr (24 - 8 * i)).toByte()
    }

    fun readInt(buffer: ByteArray, offset: Int): Int {
        var value = 0
        // Masking with 0xFF stops sign extension, so byte 0x80 adds 128 and does not become -128.
        for (i in 0 until 4) value = (value shl 8) or (buffer[offset + i].toInt() and 0xFF)
        return value
    }

    fun writeLong(buffer: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) buffer[offset + i] = (value ushr (56 - 8 * i)).toByte()
    }
}
