/*
 * Runs one encrypted peer connection over a blocking socket, using the send and receive ciphers
 * and the peer identity taken from a finished handshake. After start, two coroutines share one IO
 * scope: a receive loop that reads, decrypts and unpads frames and passes them to onMessage, and a
 * keep-alive loop that pings and enforces the idle timeout. Callers write through send, which
 * takes one mutex per frame. Both loops share the volatile lastSend and lastReceive times. Set
 * onMessage and onClosed before start, since the receive loop reads onMessage as soon as it runs.
 */
package me.jalvaro.bankochat.core.net

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.jalvaro.bankochat.core.Clock
import me.jalvaro.bankochat.core.crypto.CipherState
import me.jalvaro.bankochat.core.crypto.HandshakeResult
import me.jalvaro.bankochat.core.crypto.KeyFingerprint
import me.jalvaro.bankochat.core.protocol.WireMessage

/**
 * Owns one live encrypted connection to one peer.
 *
 * The send and receive ciphers come from the handshake, and every message is padded
 * before it is encrypted.
 *
 * Sending is safe to call from any coroutine or thread. When the socket fails or the
 * other side stops responding, the connection closes itself and reports why it closed.
 */
class PeerSession(
    private val socket: Socket,
    handshake: HandshakeResult,
    val isInitiator: Boolean,
    private val clock: Clock = Clock.MONOTONIC,
    private val pingIntervalMs: Long = 15_000,
    private val idleTimeoutMs: Long = 50_000,
) {
    companion object {
        /** No frame may be larger than this. */
        const val MAX_FRAME_SIZE = 256 * 1024

        /**
         * Shared by every session in the process, so ids keep rising across sessions and the first
         * session gets 1.
         */
        private val nextId = AtomicLong(0)
    }

    private val sendCipher: CipherState = handshake.send
    private val receiveCipher: CipherState = handshake.receive
    private val input: InputStream = socket.getInputStream()
    private val output: OutputStream = socket.getOutputStream()
    private val writeLock = Mutex()
    /**
     * SupervisorJob keeps one failed child from cancelling the other, and close cancels the whole
     * scope to stop both loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val closed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    /**
     * Volatile because the receive loop, send callers and the keep-alive loop read and write these
     * times from different threads.
     */
    @Volatile private var lastReceive = clock.millis()
    @Volatile private var lastSend = clock.millis()

    /** A number that distinguishes this connection from earlier ones. */
    val id: Long = nextId.incrementAndGet()

    val peerPublicKey: ByteArray = handshake.peerPublicKey

    /** The short key identifier for the other side. */
    val peerFingerprint: String = KeyFingerprint.computeHex(handshake.peerPublicKey)

    /** The name the other side gave for itself. */
    val peerName: String = handshake.peerName

    val isOpen: Boolean
        get() = !closed.get()

    /** Called with each message sent by the other side. Called from another thread. */
    var onMessage: ((PeerSession, WireMessage) -> Unit)? = null

    /** Called once, when the connection closes. The argument is the reason, or null after a clean close. */
    var onClosed: ((PeerSession, Throwable?) -> Unit)? = null

    /** Starts listening for messages and for keeping the link alive. Calling it again does nothing. */
    fun start() {
        // Only the first caller wins the flag, so the loops are launched at most once.
        if (!started.compareAndSet(false, true)) return
        scope.launch { receiveLoop() }
        scope.launch { keepAliveLoop() }
    }

    /**
     * Pads, encrypts and sends a message. The connection is checked again under the write
     * lock, so a message never lands on a closed connection. Throws if the connection is
     * closed or sending fails.
     */
    suspend fun send(message: WireMessage) {
        // Fails early, before padding. The check repeated under the lock covers a close that
        // happens while this call waits.
        if (!isOpen) throw IOException("The connection is closed.")
        val padded = MessagePadding.pad(message.toJson())

        // Writes are serialized so frames never interleave, and a started write is not cancelled halfway.
        writeLock.withLock {
            withContext(Dispatchers.IO + NonCancellable) {
                try {
                    if (!isOpen) throw IOException("The connection is closed.")
                    val frame = sendCipher.encrypt(padded)
                    Framing.writeFrame(output, frame)
                    lastSend = clock.millis()
                } catch (e: Exception) {
                    // Any encrypt or write failure ends the whole session before the error is
                    // rethrown to the caller.
                    close(e)
                    throw e
                }
            }
        }
    }

    /** Closes the connection. Can be called as often as you like from any thread. */
    fun close(error: Throwable? = null) {
        // Only the first close passes, so onClosed fires at most once and reports the first
        // reason. A later close from the receive loop's finally block returns here.
        if (!closed.compareAndSet(false, true)) return
        scope.cancel()
        try {
            // Closing the socket makes the blocked read in receiveLoop throw, which ends that
            // loop.
            socket.shutdownInput()
            socket.shutdownOutput()
        } catch (_: Exception) {
        }
        Sockets.closeQuietly(socket)
        sendCipher.dispose()
        receiveCipher.dispose()
        try {
            onClosed?.invoke(this, error)
        } catch (_: Exception) {
        }
    }

    private fun receiveLoop() {
        var error: Throwable? = null
        try {
            while (isOpen) {
                val frame = Framing.readFrame(input, MAX_FRAME_SIZE)
                val message = decode(frame)
                // Updated only after a frame decrypts and parses, so a bad frame throws and closes
                // the session instead of counting as activity.
                lastReceive = clock.millis()
                answerIfOverdue()
                // Pings count as activity but are never passed to the handler.
                if (message.type != WireMessage.Types.PING) {
                    try {
                        onMessage?.invoke(this, message)
                    } catch (_: Exception) {
                        // A handler that fails must not close the connection.
                    }
                }
            }
        } catch (e: Exception) {
            error = e
        } finally {
            close(error)
        }
    }

    private fun decode(frame: ByteArray): WireMessage {
        val plaintext = receiveCipher.decrypt(frame)
        val json = MessagePadding.unpad(plaintext)
        return WireMessage.fromJson(json)
    }

    /** If this side is the one being quiet, speak up first. */
    private fun answerIfOverdue() {
        if (clock.millis() - lastSend >= pingIntervalMs) {
            // Setting lastSend before the ping is launched keeps a burst of frames from launching
            // one ping each. With a 15000 ms interval and lastSend at 0, a frame at 16000 sends
            // one ping.
            lastSend = clock.millis()
            scope.launch { sendQuietly(WireMessage(WireMessage.Types.PING)) }
        }
    }

    private suspend fun keepAliveLoop() {
        while (isOpen) {
            delay(pingIntervalMs)
            // Checked only after each delay. With the defaults and the last receive at 0, the
            // checks at 15000, 30000 and 45000 pass, and the check at 60000 closes the session.
            if (clock.millis() - lastReceive > idleTimeoutMs) {
                close(TimeoutException("The other side stopped responding."))
                return
            }
            sendQuietly(WireMessage(WireMessage.Types.PING))
        }
    }

    /**
     * Errors are dropped because send has already closed the session, so the keep-alive loop then
     * exits on isOpen.
     */
    private suspend fun sendQuietly(message: WireMessage) {
        try {
            send(message)
        } catch (_: Exception) {
        }
    }
}
