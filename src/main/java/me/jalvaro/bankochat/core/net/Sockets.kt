/*
 * Connects and guards blocking java.net sockets from coroutines by closing the socket whenever a
 * wait has to end. connect resolves the host on a detached IO worker bounded by withTimeoutOrNull,
 * then hands the blocking connect to withDeadline. withDeadline races that call against a watchdog
 * coroutine. Both stages report expiry through one timeout factory, which formats the host with
 * formatHost.
 */
package me.jalvaro.bankochat.core.net

import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Helpers for driving a raw [Socket] from coroutines.
 *
 * The trick throughout is *interruption by closing*: a blocking socket read or write
 * cannot be interrupted by cancelling the coroutine that waits on it, so the socket is
 * closed from the outside instead — waking the blocked call with an error.
 */
object Sockets {

    // Workers that may sit inside a blocking host lookup that cannot be interrupted.
    // When a caller stops waiting the worker simply runs out on its own.
    private val lookups = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Closes the socket, ignoring any exception from closing. */
    fun closeQuietly(socket: Socket) {
        try {
            socket.close()
        } catch (e: Exception) {
        }
    }

    /**
     * Runs a blocking socket [block] and closes the socket when it exceeds [timeoutMs],
     * making the blocked call fail so the caller is handed control back. An error
     * caused by the deadline is reported as [timeoutError] instead.
     */
    suspend fun <T> withDeadline(
        socket: Socket,
        timeoutMs: Long,
        timeoutError: () -> Exception,
        block: () -> T,
    ): T {
        // The watchdog sets this flag and the catch below reads it after the scope has ended, so a
        // timeout marked before the close is seen there.
        val expired = AtomicBoolean(false)
        return try {
            coroutineScope {
                // block runs on an IO thread, which leaves the caller's dispatcher free to run the
                // watchdog's delay.
                val work = async(Dispatchers.IO) { block() }
                val watchdog = launch {
                    delay(timeoutMs)
                    // Mark this as the timeout before the stream errors, so that the
                    // failure reads as a timeout instead of as the server going away.
                    expired.set(true)
                    closeQuietly(socket)
                }
                try {
                    // If block returns first, the finally cancels the watchdog before it can close
                    // a socket still in use. With timeoutMs 5000 and a block done at 1200 ms, the
                    // watchdog is cancelled during its delay.
                    work.await()
                } catch (e: CancellationException) {
                    // On caller cancellation, closing wakes the IO thread stuck in block, so the
                    // scope can finish instead of hanging on the blocked call.
                    closeQuietly(socket)
                    throw e
                } finally {
                    watchdog.cancel()
                }
            }
        } catch (e: Exception) {
            // After expiry, any non-cancellation error, such as the socket error caused by the
            // close, becomes timeoutError(). Before expiry, errors pass through unchanged.
            if (expired.get() && e !is CancellationException) throw timeoutError() else throw e
        }
    }

    /**
     * Connects [socket] to [host]:[port], waiting at most [timeoutMs] for the host lookup
     * and again, separately, for the connection itself. Leaves the socket open on
     * success, throws on failure.
     */
    suspend fun connect(socket: Socket, host: String, port: Int, timeoutMs: Long) {
        // The lambda builds a fresh exception per throw. For host "::1" and port 80, the message
        // reads "no answer from [::1]:80".
        val timeout = { TimeoutException("no answer from ${formatHost(host)}:$port") }

        // Creating the InetSocketAddress performs a blocking host lookup, so it runs on a
        // worker rather than the coroutine: `withTimeoutOrNull` can only stop waiting for
        // it, not interrupt it. The worker runs on `lookups`, outside the caller's scope,
        // so it is allowed to outlive this call.
        val address = lookups.async { InetSocketAddress(host, port) }.let { lookup ->
            withTimeoutOrNull(timeoutMs) { lookup.await() } ?: throw timeout()
        }
        // A failed lookup does not throw from the InetSocketAddress constructor; it yields an
        // unresolved address, which is turned into an error here.
        if (address.isUnresolved) throw UnknownHostException(host)

        // The connection is guarded by a deadline of its own on top of the connect
        // timeout, so a connect that does not return in time is broken off by closing.
        withDeadline(socket, timeoutMs + 1_000L, timeout) {
            // The connect timeout fires first. With timeoutMs 3000, the watchdog closes the socket
            // at 4000 ms only if connect has not already given up.
            socket.connect(address, timeoutMs.toInt())
        }
        // Small messages get flushed out immediately instead of waiting to be bundled.
        socket.tcpNoDelay = true
    }

    /**
     * A literal IPv6 address has to be written as `[host]:port` to tell its colons
     * apart from the port separator.
     */
    fun formatHost(host: String): String = if (':' in host && !host.startsWith('[')) "[$host]" else host
}
