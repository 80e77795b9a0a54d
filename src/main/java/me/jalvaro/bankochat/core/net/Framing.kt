/*
 * Splits a byte stream into separate messages: writeFrame sends a four-byte length field and then
 * the payload, and readFrame reads that field, checks it against the caller's limit, then collects
 * that many bytes through readExactly. Each frame is flushed as soon as it is written.
 */
package me.jalvaro.bankochat.core.net

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ProtocolException

import me.jalvaro.bankochat.core.Bytes

/**
 * Turns a stream of bytes into a series of separate messages.
 *
 * Because a connection is a continuous stream, the bytes of one message could otherwise become
 * mixed with the bytes of the next. To keep them apart, each message is sent with a small length
 * prefix in front of it, telling the receiver exactly how many bytes belong to it.
 */
object Framing {

    /** Sends one message, prefixing its length so the receiver knows where it ends. */
    @Throws(IOException::class)
    fun writeFrame(output: OutputStream, payload: ByteArray) {
        // Putting the length field and payload in one array sends them with a single write call.
        val buffer = ByteArray(4 + payload.size)
        Bytes.writeInt(buffer, 0, payload.size)
        payload.copyInto(buffer, destinationOffset = 4)
        output.write(buffer)
        output.flush()
    }

    /** Reads one message. Fails if the incoming length is not within the allowed range. */
    @Throws(IOException::class)
    fun readFrame(input: InputStream, maxLength: Int): ByteArray {
        val length = Bytes.readInt(readExactly(input, 4), 0)
        // The length is checked before allocating, so a damaged length cannot request a huge
        // array; zero gives an empty message.
        if (length < 0 || length > maxLength) {
            throw ProtocolException("Frame of $length bytes is not allowed here.")
        }
        return readExactly(input, length)
    }

    /** Keeps reading until exactly [count] bytes have been collected. */
    @Throws(IOException::class)
    fun readExactly(input: InputStream, count: Int): ByteArray {
        val data = ByteArray(count)
        var filled = 0
        while (filled < count) {
            val read = input.read(data, filled, count - filled)
            // read may return fewer bytes than asked, hence the loop; -1 means the stream ended
            // mid-message.
            if (read < 0) throw EOFException("The other side closed the connection.")
            filled += read
        }
        return data
    }
}
