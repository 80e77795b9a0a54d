/*
 * Keeps one encrypted control session open to a relay and turns its request/reply traffic into
 * suspend calls. start launches run once, and run repeats connectAndServe. connectAndServe
 * connects, writes a mode byte and does the handshake, pinning the relay key on first contact. It
 * then wraps the socket in a PeerSession, waits for the welcome, goes ONLINE and sends the watch
 * list. onMessage handles welcome, incoming and presence directly, and hands every other message
 * to the pending request whose id matches its re. All mutable state is guarded by gate, and every
 * listener call is made outside that lock.
 */
package me.jalvaro.bankochat.core.relay

import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Base64
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import me.jalvaro.bankochat.core.Clock
import me.jalvaro.bankochat.core.Hex
import me.jalvaro.bankochat.core.crypto.Handshake
import me.jalvaro.bankochat.core.crypto.HandshakeException
import me.jalvaro.bankochat.core.crypto.Identity
import me.jalvaro.bankochat.core.crypto.KeyFingerprint
import me.jalvaro.bankochat.core.crypto.P256
import me.jalvaro.bankochat.core.crypto.PeerIdentityMismatchException
import me.jalvaro.bankochat.core.net.PeerSession
import me.jalvaro.bankochat.core.net.Sockets
import me.jalvaro.bankochat.core.protocol.WireMessage

/**
 * Keeps a control connection open to a relay, so this device can claim a
 * username there, look up others, place calls and follow presence.
 *
 * While the relay can't be reached it keeps retrying with a growing delay,
 * capped at [maxRetryDelayMs]. [wakeUp] cuts the wait short, and [reconnect]
 * closes the current connection so the run loop starts over.
 */
class RelayClient(
    val address: RelayAddress,
    private val identity: Identity,
    private val displayName: () -> String,
    pinnedFingerprint: String?,
    private val listener: Listener,
    private val clock: Clock = Clock.MONOTONIC,
) {

    /** Receives events from the relay. */
    interface Listener {
        /**
         * Called by setStatus only when the status or error text actually changed, and by claim
         * and release after every success; the empty default bodies let a listener override only
         * the events it needs.
         */
        fun onStatusChanged(client: RelayClient) {}

        fun onIncomingCall(client: RelayClient, call: RelayIncomingCall) {}

        fun onPresenceChanged(
            client: RelayClient,
            fingerprint: String,
            online: Boolean,
            username: String?,
        ) {}

        /**
         * Called at most once per connect, and only when nothing was pinned; the fingerprint is
         * computed locally from the key the relay presented and becomes the pin for later
         * attempts.
         */
        fun onRelayKeyLearned(client: RelayClient, fingerprint: String) {}
    }

    /**
     * With SupervisorJob, a failing child such as a watch-list send does not cancel the run loop;
     * only dispose cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Never reset, so start launches at most one run loop over the client's whole life.
     */
    private val started = AtomicBoolean(false)
    /**
     * Conflated, so many wakeUp calls collapse into one; a wake sent while connected stays
     * buffered and ends the next backoff wait at once.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Lock for every mutable field below; it is held only briefly and never across a suspension or
     * a listener call.
     */
    private val gate = Any()

    /**
     * Read without the lock by run and connectAndServe, so it must be volatile to be seen across
     * threads.
     */
    @Volatile
    private var disposed = false

    // The socket still connecting or handshaking, so dispose can close it.
    private var connectingSocket: Socket? = null
    /**
     * Null means no pin: the next handshake accepts whatever key the relay presents and then
     * records it.
     */
    private var pinned: String? = pinnedFingerprint ?: address.fingerprintHex
    private var status = RelayStatus.OFFLINE
    private var lastError: String? = null

    private var session: PeerSession? = null
    private var username: String? = null

    /**
     * Maps a request id to the deferred awaiting the reply whose re equals that id; an entry
     * leaves via a matching reply, request's finally block or failPending.
     */
    private val pending = HashMap<String, CompletableDeferred<WireMessage>>()
    /**
     * Only incremented under gate, giving ids "1", "2", ...; it is not reset on reconnect.
     */
    private var nextId = 0
    /**
     * Resent after every welcome, so a new connection always gets the current list.
     */
    private var watching: Set<String> = emptySet()

    val currentStatus: RelayStatus get() = synchronized(gate) { status }
    val currentError: String? get() = synchronized(gate) { lastError }
    val currentUsername: String? get() = synchronized(gate) { username }
    val relayFingerprint: String? get() = synchronized(gate) { pinned }

    /**
     * The connect timeout applies to both control and data sockets; the request timeout also
     * bounds the wait for the welcome.
     */
    var connectTimeoutMs: Long = 8_000
    var handshakeTimeoutMs: Long = 15_000
    var requestTimeoutMs: Long = 10_000

    /** The longest gap between reconnect attempts once connections keep failing. */
    var maxRetryDelayMs: Long = 30_000

    fun start() {
        if (started.compareAndSet(false, true)) scope.launch { run() }
    }

    /** Cuts the wait before the next reconnect attempt short. */
    fun wakeUp() {
        // trySend never suspends, so this can be called from any thread.
        wake.trySend(Unit)
    }

    /** The network changed under us; don't wait for the dead socket to say so. */
    fun reconnect() {
        // The session is read under the lock but closed outside it; when no session is live yet,
        // only the wake takes effect and the backoff is skipped.
        synchronized(gate) { session }?.close(IOException("the network changed"))
        wakeUp()
    }

    /** Registers or refreshes this phone's `@username`. Returns the claimed name. */
    suspend fun claim(username: String): String {
        // Normalizing locally makes a malformed name fail with code "invalid" without a round
        // trip.
        val wanted =
            when (val result = Usernames.normalize(username)) {
                is Usernames.Result.Valid -> result.username
                is Usernames.Result.Invalid -> throw RelayException(RelayProtocol.Errors.INVALID, result.error)
            }
        val reply = request(WireMessage(type = RelayProtocol.Types.CLAIM, username = wanted))
        // The relay's spelling wins if it normalizes; otherwise the requested name is kept.
        val claimed = Usernames.normalizeOrNull(reply.username) ?: wanted
        synchronized(gate) { this.username = claimed }
        listener.onStatusChanged(this)
        return claimed
    }

    /** Lets go of the username on this relay. */
    suspend fun release() {
        // The local username is cleared only after the relay confirms; if request throws, it
        // stays.
        request(WireMessage(type = RelayProtocol.Types.RELEASE))
        synchronized(gate) { username = null }
        listener.onStatusChanged(this)
    }

    /** Looks up [username] on the relay. */
    suspend fun lookup(username: String): RelayUser {
        val wanted =
            when (val result = Usernames.normalize(username)) {
                is Usernames.Result.Valid -> result.username
                is Usernames.Result.Invalid -> throw RelayException(RelayProtocol.Errors.INVALID, result.error)
            }
        val reply = request(WireMessage(type = RelayProtocol.Types.LOOKUP, username = wanted))
        // A missing or malformed Base64 key becomes an empty array, so both cases fall into the
        // single validity check below.
        val key =
            try {
                Base64.getDecoder().decode(reply.publicKey.orEmpty())
            } catch (_: IllegalArgumentException) {
                ByteArray(0)
            }
        if (!P256.isValidPublicKey(key)) {
            throw RelayException(RelayProtocol.Errors.BAD_REQUEST, "The relay sent back an invalid key.")
        }
        return RelayUser(
            username = Usernames.normalizeOrNull(reply.username) ?: wanted,
            fingerprint = KeyFingerprint.computeHex(key),
            publicKey = key,
            online = reply.online == true,
        )
    }

    /** Asks the relay to ring [fingerprint]. Returns the call token. */
    suspend fun requestCall(fingerprint: String): String {
        val reply = request(WireMessage(type = RelayProtocol.Types.CALL, fingerprint = fingerprint))
        if (!RelayProtocol.isToken(reply.token)) {
            throw RelayException(RelayProtocol.Errors.BAD_REQUEST, "The relay sent back an invalid call token.")
        }
        // Lowercased the same way as incoming call tokens in onMessage.
        return reply.token!!.lowercase(Locale.ROOT)
    }

    /** Opens a data socket to the relay for the call [token]. */
    suspend fun openDataSocket(token: String): Socket {
        // A bad token throws IllegalArgumentException here, not RelayException.
        require(RelayProtocol.isToken(token)) { "Invalid call token." }
        val socket = Socket()
        // The data socket skips the handshake and PeerSession and belongs to the caller once
        // returned; any failure, cancellation included, closes it before rethrowing.
        try {
            Sockets.connect(socket, address.host, address.port, connectTimeoutMs)
            // Mode byte ('D') followed by the call token.
            val greeting = byteArrayOf(RelayProtocol.DATA_PREAMBLE) + Hex.decode(token)
            withContext(Dispatchers.IO) {
                socket.getOutputStream().write(greeting)
                socket.getOutputStream().flush()
            }
            return socket
        } catch (error: Throwable) {
            Sockets.closeQuietly(socket)
            throw error
        }
    }

    /** The fingerprints whose presence we want. Replaces the previous list. */
    fun setWatchList(fingerprints: Collection<String>) {
        // When not ONLINE, the list is only stored; connectAndServe sends it after the next
        // welcome.
        synchronized(gate) { watching = fingerprints.toSet() }
        if (currentStatus == RelayStatus.ONLINE) sendWatchList()
    }

    fun dispose() {
        // Set first so that run and connectAndServe, seeing it, stop instead of retrying or
        // publishing a new session.
        disposed = true
        scope.cancel()
        val live: PeerSession?
        val handshaking: Socket?
        synchronized(gate) {
            live = session
            handshaking = connectingSocket
            session = null
            connectingSocket = null
        }
        // Closing the sockets outside the lock unblocks threads stuck in socket I/O, which
        // cancelling the scope alone does not interrupt.
        live?.close()
        handshaking?.let { Sockets.closeQuietly(it) }
        failPending()
        setStatus(RelayStatus.OFFLINE, null)
    }

    private suspend fun run() {
        var retrying = false
        // With the default cap, repeated failures wait 1 s, 2 s, 4 s, 8 s, 16 s, then 30 s,
        // because 16 × 2 = 32 is capped at 30.
        var backoffMs = 1_000L
        while (scope.isActive && !disposed) {
            // Only the first attempt, or one after a wake, shows as connecting.
            if (!retrying) setStatus(RelayStatus.CONNECTING, null)
            // Taken before connecting, so a session counts as stable once connect, handshake and
            // serving together took over 60 s.
            val stableSince = clock.millis()
            val error =
                try {
                    connectAndServe()
                    // A clean return means the session closed; treat it as a
                    // normal drop and retry.
                    "lost the connection"
                } catch (_: CancellationException) {
                    // On the JVM, coroutine cancellation uses this exception type, so both scope
                    // cancellation and the "disposed" throw end the loop.
                    break
                } catch (error: Exception) {
                    // Errors caused by dispose closing the sockets end the loop quietly instead of
                    // being shown as a failure.
                    if (disposed) break
                    describe(error)
                }
            // Requests still waiting on the dropped session fail at once instead of running into
            // their timeout.
            failPending()
            if (disposed) break
            // A connection that held for a minute had no business making the next
            // one wait: the network blipped, it did not fall over.
            if (clock.millis() - stableSince > 60_000) backoffMs = 1_000
            // While retrying, repeated identical errors leave status and text unchanged, so
            // listeners are not notified again.
            setStatus(RelayStatus.OFFLINE, error)
            // A wake cuts the wait short and starts the schedule over; otherwise
            // the delay doubles up to maxRetryDelayMs.
            val woken = withTimeoutOrNull(backoffMs) { wake.receive() }
            if (woken != null) {
                retrying = false
                backoffMs = 1_000
            } else {
                retrying = true
                backoffMs = minOf(backoffMs * 2, maxRetryDelayMs)
            }
        }
        // Clears the error text on exit, so a disposed client reports plain OFFLINE.
        setStatus(RelayStatus.OFFLINE, null)
    }

    private suspend fun connectAndServe() {
        val socket = Socket()
        // Registered before connecting, so dispose can close the socket during connect or
        // handshake.
        synchronized(gate) { connectingSocket = socket }
        var live: PeerSession? = null
        try {
            Sockets.connect(socket, address.host, address.port, connectTimeoutMs)
            // Read once per attempt; a null pin passes no expected fingerprint to the handshake.
            val expectedFingerprint =
                synchronized(gate) { pinned }

            val peer =
                Sockets.withDeadline(socket, handshakeTimeoutMs, {
                    TimeoutException("the relay didn't finish the secure handshake")
                }) {
                    // Mode byte ('C') before the handshake.
                    socket.getOutputStream().write(RelayProtocol.CONTROL_PREAMBLE.toInt())
                    socket.getOutputStream().flush()
                    Handshake.initiate(
                        socket.getInputStream(),
                        socket.getOutputStream(),
                        identity,
                        displayName(),
                        expectedFingerprint?.let { Hex.decode(it) },
                    )
                }

            // Nothing was pinned yet: remember the key the relay presented.
            if (expectedFingerprint == null) {
                // This session itself was accepted without a pin; the learned pin is checked on
                // later attempts.
                val learned = KeyFingerprint.computeHex(peer.peerPublicKey)
                synchronized(gate) { pinned = learned }
                listener.onRelayKeyLearned(this, learned)
            }

            val control = PeerSession(socket, peer, true, clock)
            live = control
            val closed = CompletableDeferred<Unit>()
            val welcomed = CompletableDeferred<Unit>()
            // Handlers are installed before start so an early welcome or close cannot be missed.
            control.onClosed = { _, _ -> closed.complete(Unit) }
            control.onMessage = { _, message -> onMessage(message, welcomed) }
            synchronized(gate) {
                // If dispose ran during the handshake, the session is never published; the throw
                // makes run break, and the finally block closes the session.
                if (disposed) throw CancellationException("disposed")
                session = control
                connectingSocket = null
            }
            control.start()

            // Wait for the relay's welcome, or for the connection to close first.
            val greeted =
                withTimeoutOrNull(requestTimeoutMs) {
                    select {
                        welcomed.onAwait { true }
                        closed.onAwait { false }
                    }
                }
            if (greeted == null) throw TimeoutException("the relay didn't say hello")
            if (!greeted) throw IOException("the relay hung up")
            setStatus(RelayStatus.ONLINE, null)
            sendWatchList()

            // Suspends for the session's lifetime; a normal return is what run reports as "lost
            // the connection".
            closed.await()
        } finally {
            synchronized(gate) {
                // Clears only the fields that still point at this attempt's objects, since dispose
                // may already have nulled them.
                if (session === live) session = null
                if (connectingSocket === socket) connectingSocket = null
            }
            // Once wrapped, the session owns the socket; before that, the raw socket is closed
            // directly.
            if (live != null) live.close() else Sockets.closeQuietly(socket)
        }
    }

    private fun onMessage(
        message: WireMessage,
        welcomed: CompletableDeferred<Unit>,
    ) {
        when (message.type) {
            RelayProtocol.Types.WELCOME -> {
                // The relay tells us which username this connection holds.
                synchronized(gate) { username = Usernames.normalizeOrNull(message.username) }
                welcomed.complete(Unit)
            }
            RelayProtocol.Types.INCOMING -> {
                // Malformed incoming or presence messages are dropped without notifying the
                // listener.
                if (RelayProtocol.isToken(message.token) && KeyFingerprint.isHex(message.fingerprint)) {
                    listener.onIncomingCall(
                        this,
                        RelayIncomingCall(
                            token = message.token!!.lowercase(Locale.ROOT),
                            fingerprint = message.fingerprint!!,
                            username = Usernames.normalizeOrNull(message.username),
                        ),
                    )
                }
            }
            RelayProtocol.Types.PRESENCE -> {
                val online = message.online
                if (KeyFingerprint.isHex(message.fingerprint) && online != null) {
                    listener.onPresenceChanged(
                        this,
                        message.fingerprint!!,
                        online,
                        Usernames.normalizeOrNull(message.username),
                    )
                }
            }
            else -> {
                // Messages with no re, or one matching no waiting request (already answered, timed
                // out or failed), are dropped.
                message.re?.let { re ->
                    synchronized(gate) { pending.remove(re) }?.complete(message)
                }
            }
        }
    }

    private suspend fun request(message: WireMessage): WireMessage {
        val deferred = CompletableDeferred<WireMessage>()
        val id: String
        val live: PeerSession
        synchronized(gate) {
            val current = session
            // Status and session are checked under the same lock that registers the id, so a
            // request is never queued on a connection that is not online.
            if (status != RelayStatus.ONLINE || current == null) {
                throw RelayException(
                    RelayProtocol.Errors.UNAVAILABLE,
                    lastError?.let { "Can't reach the relay: $it." } ?: "Not connected to the relay yet.",
                )
            }
            live = current
            id = (++nextId).toString()
            pending[id] = deferred
        }
        try {
            try {
                // The copy carries the id, leaving the caller's message untouched; the reply is
                // matched through its re field.
                live.send(message.copy(id = id))
                val reply =
                    withTimeoutOrNull(requestTimeoutMs) { deferred.await() }
                        ?: throw RelayException(RelayProtocol.Errors.UNAVAILABLE, "The relay didn't answer in time.")
                if (reply.type == RelayProtocol.Types.ERROR) {
                    // Missing code or text fall back to "bad-request" and a generic refusal
                    // message.
                    throw RelayException(reply.code ?: RelayProtocol.Errors.BAD_REQUEST, reply.text ?: "The relay refused that.")
                }
                return reply
            } catch (_: IOException) {
                throw RelayException(RelayProtocol.Errors.UNAVAILABLE, "Lost the connection to the relay.")
            }
        } finally {
            // Runs on every outcome, cancellation included, so pending holds only requests still
            // in flight.
            synchronized(gate) { pending.remove(id) }
        }
    }

    private fun sendWatchList() {
        val live: PeerSession?
        val list: List<String>
        synchronized(gate) {
            live = session
            list = watching.toList()
        }
        // Without a session the list is not sent; the next welcome sends it.
        val target = live ?: return
        // Launched on the scope so callers, including setWatchList from any thread, never suspend
        // or block on the send.
        scope.launch {
            try {
                target.send(WireMessage(type = RelayProtocol.Types.WATCH, fingerprints = list))
            } catch (_: Exception) {
                // Best effort; a failed send is ignored.
            }
        }
    }

    private fun failPending() {
        val waiters =
            synchronized(gate) {
                // Copied and cleared under the lock; completing the waiters outside it keeps
                // resumed code from running while gate is held.
                pending.values.toList().also { pending.clear() }
            }
        for (waiter in waiters) {
            waiter.completeExceptionally(RelayException(RelayProtocol.Errors.UNAVAILABLE, "Lost the connection to the relay."))
        }
    }

    private fun setStatus(
        newStatus: RelayStatus,
        error: String?,
    ) {
        val changed: Boolean
        synchronized(gate) {
            // Example: CONNECTING then OFFLINE with an error notifies twice, but a second OFFLINE
            // with that same error does not notify.
            changed = status != newStatus || lastError != error
            status = newStatus
            lastError = error
        }
        if (changed) listener.onStatusChanged(this)
    }

    /**
     * Kotlin's when takes the first matching branch, so the specific IOException subclasses must
     * stay above the generic IOException case; the fragments are lowercase without a final period
     * because request embeds them in a sentence.
     */
    private fun describe(error: Exception): String =
        when (error) {
            is PeerIdentityMismatchException ->
                "the relay's key has changed. Someone may be impersonating it, or it was " +
                    "reinstalled. If you trust it, enter its address again"
            is TimeoutException -> error.message ?: "the relay didn't answer"
            is SocketTimeoutException -> "no answer from ${Sockets.formatHost(address.host)}:${address.port}"
            is ConnectException -> "nothing is listening at that address"
            is UnknownHostException -> "the relay's host name couldn't be found"
            is NoRouteToHostException -> "the network is unreachable"
            is HandshakeException -> error.message ?: "the secure handshake failed"
            is EOFException -> "the relay closed the connection"
            is IOException ->
                if (error.message?.contains("ENETUNREACH") == true) {
                    "the network is unreachable"
                } else {
                    "the relay closed the connection"
                }
            else -> error.message ?: error.javaClass.simpleName
        }
}
