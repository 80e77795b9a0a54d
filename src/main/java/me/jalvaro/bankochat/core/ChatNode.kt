/*
 * Runs the chat side of one local profile: it owns a relay client, the live peer sessions, a
 * per-peer outbox of unacknowledged messages, presence beliefs and the saved contact list. start()
 * builds a RelayClient from the stored address and launches a retry loop, and the relay's
 * callbacks feed status, presence and incoming calls back into the node. Outgoing dials (connect →
 * dial) and incoming calls (acceptCall) both end in registerSession, which attaches
 * onSessionMessage/onSessionClosed, announces our name and flushes the outbox. All mutable maps
 * are guarded by the `gate` monitor, and most listener callbacks fire after it is released. After
 * dispose() the scope is cancelled, and mutating calls either throw or return early.
 */
package me.jalvaro.bankochat.core

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import me.jalvaro.bankochat.core.crypto.Handshake
import me.jalvaro.bankochat.core.crypto.HandshakeException
import me.jalvaro.bankochat.core.crypto.HandshakeResult
import me.jalvaro.bankochat.core.crypto.Identity
import me.jalvaro.bankochat.core.crypto.KeyFingerprint
import me.jalvaro.bankochat.core.net.PeerSession
import me.jalvaro.bankochat.core.net.Sockets
import me.jalvaro.bankochat.core.protocol.WireMessage
import me.jalvaro.bankochat.core.relay.RelayAddress
import me.jalvaro.bankochat.core.relay.RelayClient
import me.jalvaro.bankochat.core.relay.RelayException
import me.jalvaro.bankochat.core.relay.RelayIncomingCall
import me.jalvaro.bankochat.core.relay.RelayProtocol
import me.jalvaro.bankochat.core.relay.RelayStatus
import me.jalvaro.bankochat.core.storage.Contact
import me.jalvaro.bankochat.core.storage.Profile
import me.jalvaro.bankochat.core.storage.ProfileStore

/**
 * The chat core, independent of any UI.
 *
 * Peers talk to us over secure sessions set up through the relay. Outgoing
 * messages stay in the [outbox] until the receiver acknowledges their id,
 * they are resent on every new session, and the receiver deduplicates by id.
 *
 * Incoming calls are handled by [acceptCall], launched from the relay's
 * listener. Any thread may call the node's methods.
 */
class ChatNode(
    private val store: ProfileStore,
    private val profile: Profile,
    val identity: Identity,
    private val listener: Listener,
    private val options: ChatNodeOptions = ChatNodeOptions(),
) {
    /**
     * Callbacks used by clients. They may be called from any thread.
     */
    interface Listener {
        /** The relay connection, address, or username changed. */
        fun onRelayChanged() {}

        /** A secure peer session finished its handshake. */
        fun onPeerConnected(event: PeerConnectedEvent) {}

        /** A peer session ended, locally or remotely. */
        fun onPeerDisconnected(event: PeerDisconnectedEvent) {}

        /** An authenticated chat message should be displayed once. */
        fun onMessageReceived(event: ChatMessageEvent) {}

        /** The peer signalled that it is still typing. */
        fun onPeerTyping(fingerprint: String) {}

        /** A contact's stored information changed; read it again for the latest UI state. */
        fun onContactChanged(contact: ContactInfo) {}

        /** Presence for one contact changed; avoids reloading the complete contact list. */
        fun onPresenceChanged(event: PresenceEvent) {}

        /** A message's delivery state changed. */
        fun onDeliveryChanged(event: DeliveryEvent) {}

        /** A human-readable diagnostic line. */
        fun onLog(line: String) {}
    }

    // Written only under `gate`.
    @Volatile
    private var relay: RelayClient? = null

    /**
     * Set once by start() and never reset, so a second start() returns without launching another
     * relay client or maintenance loop.
     */
    private var started = false

    /**
     * Guards the node's mutable state. Helpers with the `...Locked` suffix
     * expect it to be held already.
     */
    private val gate = Any()

    // --- Guarded by `gate` ---------------------------------------------------
    private val sessions = HashMap<String, PeerSession>() // fingerprint (hex) -> live session
    /**
     * Holds one CompletableDeferred per fingerprint whose dial is in flight; connect hands the
     * existing one to later callers, and the dial coroutine removes it before completing it.
     */
    private val connecting = HashMap<String, CompletableDeferred<Unit>>()
    /**
     * Entries leave a peer's list only when a matching ack arrives or the contact is forgotten;
     * empty lists stay in the map, which is why maintenanceLoop filters on isNotEmpty.
     */
    private val outbox = HashMap<String, MutableList<OutboxEntry>>() // fingerprint -> pending messages
    /**
     * Each Mutex is created lazily by flushOutbox on a peer's first flush and is then reused for
     * every later flush to that peer.
     */
    private val flushGates = HashMap<String, Mutex>() // fingerprint -> sequential-replay guard
    /**
     * Each peer's window is created with room for 4096 ids on its first chat frame and dropped by
     * forgetContact.
     */
    private val seen = HashMap<String, RecentIds>() // fingerprint -> dedup window
    /**
     * Filled by relay presence and addContactByUsername, and emptied whenever the relay leaves
     * ONLINE or is switched; tryConnectInBackground dials only fingerprints found here.
     */
    private val online = HashSet<String>() // fingerprints believed online
    /**
     * Written only inside `gate` in dispose(), but read without the lock in waitForRelay.
     */
    @Volatile
    private var disposed = false

    // LinkedHashMap keeps save order stable.
    private val contacts = LinkedHashMap<String, Contact>()
    // ------------------------------------------------------------------------

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * acceptCall uses tryAcquire, which never suspends, so a seventeenth concurrent handshake is
     * dropped at once instead of waiting for a slot.
     */
    private val handshakeSlots = Semaphore(16) // backpressure for incoming calls

    // Only contacts with a well-formed hex fingerprint are loaded.
    init {
        // Contacts are keyed by fingerprint, and putIfAbsent keeps the first entry when the saved
        // profile lists the same fingerprint twice.
        for (contact in profile.contacts) {
            if (KeyFingerprint.isHex(contact.fingerprint)) {
                contacts.putIfAbsent(contact.fingerprint, contact)
            }
        }
    }

    /**
     * Every callback receives the client it came from. The status, key and presence handlers
     * ignore any client that is no longer the current one, while incoming calls are accepted from
     * whichever client delivered them.
     */
    private val relayListener = object : RelayClient.Listener {
        override fun onStatusChanged(client: RelayClient) = this@ChatNode.onRelayStatusChanged(client)

        override fun onRelayKeyLearned(client: RelayClient, fingerprint: String) {
            // Pin the key for the relay that learned it, not whatever relay
            // became current while this callback was in flight.
            synchronized(gate) {
                // This is an identity comparison, so a key learned by a disposed or replaced
                // client is never written into the profile.
                if (client !== this@ChatNode.relay) return
                profile.relayFingerprint = fingerprint
                saveLocked()
            }
        }

        override fun onIncomingCall(client: RelayClient, call: RelayIncomingCall) {
            // The handshake runs on the node's IO scope, so the relay callback returns without
            // waiting for it.
            scope.launch { acceptCall(client, call) }
        }

        // The `online` parameter shadows the field of the same name and is forwarded as isOnline.
        override fun onPresenceChanged(client: RelayClient, fingerprint: String, online: Boolean, username: String?) =
            this@ChatNode.onPresence(client, fingerprint, online, username)
    }

    // --- Read-only views -----------------------------------------------------

    val hasRelay: Boolean
        get() = synchronized(gate) { profile.relayAddress != null }

    /** This node's own username at its relay, or null if none is claimed. */
    val username: String?
        get() = synchronized(gate) { relay?.currentUsername ?: profile.username }

    /**
     * The relay address to share (identity pinned), or null.
     *
     * The profile only ever stores a fingerprint-free address; the current
     * relay key is appended for sharing.
     */
    val relayAddressText: String?
        get() = synchronized(gate) {
            val address = RelayAddress.parseOrNull(profile.relayAddress) ?: return null
            // A live client's key is preferred over the saved pin; if neither exists, the copy
            // carries a null fingerprint.
            val fingerprint = relay?.relayFingerprint ?: profile.relayFingerprint
            address.copy(fingerprintHex = fingerprint).toString()
        }

    /** The pinned/learned relay fingerprint, for display. */
    val relayFingerprint: String?
        get() = synchronized(gate) { relay?.relayFingerprint ?: profile.relayFingerprint }

    /**
     * This is read without the gate; `relay` is volatile, so it sees the latest assignment, and no
     * client means OFFLINE.
     */
    val relayStatus: RelayStatus get() = relay?.currentStatus ?: RelayStatus.OFFLINE

    /** Why the relay client gave up, if it has. */
    val relayError: String? get() = relay?.currentError

    // Our own display name, as sent to peers.
    private val displayName
        get() = synchronized(gate) { profile.displayName }

    /**
     * Compared against peer fingerprints in prefer() and addContactByUsername.
     */
    val fingerprintHex: String
        get() = identity.fingerprintHex

    // --- Lifecycle -----------------------------------------------------------

    /**
     * Starts the relay client, if a relay is configured, and the retry loop.
     */
    fun start() {
        // The disposed check and the flag update share one critical section, so only one of two
        // concurrent start() calls proceeds.
        val address = synchronized(gate) {
            if (disposed) throw IllegalStateException("The chat node was closed.")
            if (started) return
            started = true
            // The address is parsed under the lock, but the client is started outside it, because
            // startRelay takes the gate itself.
            RelayAddress.parseOrNull(profile.relayAddress)
        }
        // With no relay configured, only the maintenance loop runs; since `started` is now true, a
        // later setRelay starts the client itself.
        if (address != null) startRelay(address)
        // The loop runs until dispose() cancels the scope.
        scope.launch { maintenanceLoop() }
    }

    /**
     * Suspends until the relay is online, or [timeoutMs] elapses. Returns true
     * only if the relay actually came online — false means it never did (no
     * relay configured, bad address, network down, or the node was closed),
     * so callers must not assume the node is usable.
     */
    suspend fun waitForRelay(timeoutMs: Long): Boolean {
        // For example, 5000 ms gives a deadline 5_000_000_000 ns ahead. Polling every 100 ms
        // checks the status about 50 times before giving up.
        val wallDeadline = System.nanoTime() + timeoutMs * 1_000_000
        while (relayStatus != RelayStatus.ONLINE) {
            // `disposed` is volatile, so a close on another thread ends the wait on the next check
            // without taking the gate.
            if (System.nanoTime() >= wallDeadline || disposed) return false
            delay(100)
        }
        return true
    }

    // --- Contacts ------------------------------------------------------------

    fun getContacts(): List<ContactInfo> = synchronized(gate) { contacts.values.map { it.toInfo() } }

    /**
     * Each of these three checks is a snapshot taken under the gate; the answer can change as soon
     * as the lock is released.
     */
    fun isConnected(fingerprint: String): Boolean = synchronized(gate) { fingerprint in sessions }

    fun isConnecting(fingerprint: String): Boolean = synchronized(gate) { fingerprint in connecting }

    fun isOnline(fingerprint: String): Boolean = synchronized(gate) { fingerprint in online }

    /**
     * Dials [fingerprint] through the relay and performs the handshake.
     *
     * Succeeds immediately when a session already exists or the node is
     * closed, and shares one in-flight dial when called twice concurrently.
     * Failure reasons surface on the returned [Deferred] (a [RelayException],
     * [HandshakeException], ...); it fails at once when the relay is not
     * online.
     */
    fun connect(fingerprint: String): Deferred<Unit> {
        // The whole check-then-insert runs under the gate, so two callers can never both start a
        // dial for the same fingerprint.
        synchronized(gate) {
            if (disposed) return CompletableDeferred(Unit)
            if (fingerprint in sessions) return CompletableDeferred(Unit)
            connecting[fingerprint]?.let { return it }
            val relay = relay
            // An offline relay yields an already-failed Deferred, and nothing is stored in
            // `connecting`, so a later call can try again.
            if (relay == null || relay.currentStatus != RelayStatus.ONLINE) {
                return CompletableDeferred<Unit>().apply {
                    completeExceptionally(RelayException(RelayProtocol.Errors.UNAVAILABLE, "Not connected to the relay."))
                }
            }
            val pending = CompletableDeferred<Unit>()
            connecting[fingerprint] = pending
            scope.launch {
                // Throwable is caught, cancellation included, so `pending` is always completed and
                // callers awaiting it never hang.
                val failure = try {
                    dial(fingerprint)
                    null
                } catch (error: Throwable) {
                    error
                }
                // The entry is removed before `pending` completes, so code reacting to the result
                // sees isConnecting false and can dial again.
                synchronized(gate) { connecting.remove(fingerprint) }
                if (failure == null) pending.complete(Unit) else pending.completeExceptionally(failure)
            }
            return pending
        }
    }

    /** Closes the session with a peer, if any. */
    fun disconnect(fingerprint: String) {
        // The map entry is not removed here; only onSessionClosed removes sessions.
        val session = synchronized(gate) { sessions[fingerprint] }
        session?.close(LocalCloseException("you disconnected"))
    }

    // --- Messaging -----------------------------------------------------------

    /**
     * Queues a message and sends immediately when the peer is connected;
     * otherwise it sends on the next session, dialling in the background
     * when the relay reports the peer online.
     *
     * Enqueueing and the session check happen in one critical section, so a
     * queued message is either flushed now or picked up by the flush that
     * follows the next session.
     *
     * Never fails on delivery trouble: the caller builds its local display
     * entry from the returned [OutgoingMessage], and every later state change
     * is reported via [Listener.onDeliveryChanged].
     *
     * @throws IllegalArgumentException for blank texts or texts over 16000 characters
     * @throws IllegalStateException if the node was closed
     */
    fun sendMessage(fingerprint: String, text: String): OutgoingMessage {
        // isBlank rejects both empty and whitespace-only text, and the length limit matches the
        // 16000 check applied to incoming chat frames.
        require(!text.isBlank()) { "Message is empty." }
        require(text.length <= WireMessage.MAX_TEXT_LENGTH) {
            "Messages can be at most 16000 characters."
        }
        // The id is the UUID's 32 hex digits without dashes. createdAt later travels as the chat
        // frame's timestamp.
        val message = OutgoingMessage(
            peerFingerprint = fingerprint,
            id = UUID.randomUUID().toString().replace("-", ""),
            text = text,
            createdAt = System.currentTimeMillis(),
        )
        // The closed check comes after the argument checks, so bad text on a closed node throws
        // IllegalArgumentException rather than IllegalStateException.
        val deliverableNow = synchronized(gate) {
            check(!disposed) { "The chat node was closed." }
            outboxFor(fingerprint).add(OutboxEntry(message))
            fingerprint in sessions
        }
        // The flush runs asynchronously, so the caller receives the message before any SENT event
        // can fire.
        if (deliverableNow) {
            scope.launch { flushOutbox(fingerprint) }
        } else {
            // Not connected right now; dial if the relay reports the peer online.
            tryConnectInBackground(fingerprint)
        }
        return message
    }

    /** "Typing…" indicator; best-effort, silently dropped when not connected. */
    fun sendTyping(fingerprint: String) {
        // Without a session the signal is simply dropped; typing frames are never queued.
        val session = synchronized(gate) { sessions[fingerprint] } ?: return
        scope.launch { safeSend(session, WireMessage(WireMessage.Types.TYPING)) }
    }

    /**
     * Records or clears out-of-band verification. Has no security effect by
     * itself. Setting the current value again is not reported.
     */
    fun setVerified(fingerprint: String, verified: Boolean) {
        // The snapshot is taken inside the lock, and the listener is called after it is released.
        val event: ContactInfo
        synchronized(gate) {
            val contact = contacts[fingerprint] ?: return
            if (contact.verified == verified) return
            contact.verified = verified
            saveLocked()
            event = contact.toInfo()
        }
        listener.onContactChanged(event)
    }

    /**
     * Forgets a contact: drops the saved entry, its pending messages, and any
     * live session. A later handshake that the same key starts recreates the
     * contact (unverified).
     */
    fun forgetContact(fingerprint: String) {
        val session: PeerSession?
        synchronized(gate) {
            // Removing the outbox drops pending messages without any delivery event. The peer's
            // flush mutex stays in `flushGates`.
            contacts.remove(fingerprint)
            outbox.remove(fingerprint)
            seen.remove(fingerprint)
            online.remove(fingerprint)
            saveLocked()
            // The session is read after the outbox was removed, so if it closes later,
            // onSessionClosed finds no unacked ids and reports no QUEUED events.
            session = sessions[fingerprint]
        }
        updateWatchList()
        // The session is closed last; a dial still running registers nothing, and if the peer
        // handshakes again, registerSession recreates the contact.
        session?.close(LocalCloseException("contact removed"))
    }

    // --- Relay administration ------------------------------------------------

    /** Nudges the relay client. */
    fun wakeRelay() {
        // Without a relay client, this and reconnectRelay do nothing.
        relay?.wakeUp()
    }

    /** Tears down and redials the relay connection. */
    fun reconnectRelay() {
        relay?.reconnect()
    }

    /**
     * Switches relay (or clears it with null/blank) and, when called after
     * [start], starts a client for the new one.
     *
     * Presence is relay-local, so offline transitions are synthesised for
     * believed-online contacts, and old relay presence callbacks are ignored
     * by the instance check in [onPresence]. The username claim is likewise
     * relay-local, so a different address clears it; the learned relay
     * fingerprint is kept only when the new address is the same endpoint.
     * Existing peer sessions stay open.
     *
     * @throws IllegalArgumentException for unrecognised address text
     * @throws IllegalStateException if the node was closed
     */
    fun setRelay(address: String?) {
        // Parsing happens before taking the lock, so invalid text throws without touching any
        // state.
        val parsed = if (address != null && address.isNotBlank()) {
            when (val result = RelayAddress.parse(address)) {
                is RelayAddress.Parsed.Valid -> result.address
                is RelayAddress.Parsed.Invalid -> throw IllegalArgumentException(result.error)
            }
        } else {
            null
        }

        val oldRelay: RelayClient?
        val wasOnline: List<String>
        synchronized(gate) {
            if (disposed) throw IllegalStateException("The chat node was closed.")
            // The current relay is cleared first, so callbacks from the old client fail their
            // instance checks while it is being disposed.
            oldRelay = relay
            relay = null
            wasOnline = online.toList()
            online.clear()

            // Store and compare the fingerprint-free form, so the same
            // endpoint matches with or without a fingerprint.
            val newEndpoint = parsed?.copy(fingerprintHex = null)?.toString()
            // For example, if the stored form is A and the new text is A plus a fingerprint,
            // stripping the fingerprint gives A again, so sameEndpoint is true.
            val sameEndpoint = newEndpoint != null && profile.relayAddress == newEndpoint
            profile.relayAddress = newEndpoint
            // Keep the learned relay key only when the endpoint stays the same.
            profile.relayFingerprint = parsed?.fingerprintHex ?: if (sameEndpoint) profile.relayFingerprint else null
            // Usernames are owned by the relay; a claim from the previous relay
            // is meaningless here.
            if (!sameEndpoint) profile.username = null
            // The profile is saved before the new client starts, so startRelay reads the updated
            // pin.
            saveLocked()
        }
        // The old client is disposed outside the lock.
        oldRelay?.dispose()
        // Before start(), the new address is only stored, and start() later launches its client.
        if (parsed != null && started) startRelay(parsed)
        listener.onRelayChanged()
        // Offline events for contacts believed online are emitted only after onRelayChanged.
        wasOnline.forEach { listener.onPresenceChanged(PresenceEvent(it, false)) }
    }

    /**
     * Claims [username] at the current relay and stores it on success, also
     * as our display name.
     *
     * @throws RelayException on a taken/invalid name or when not connected
     */
    suspend fun claimUsername(username: String): String {
        // The relay is captured once; claim suspends until the relay answers.
        val relay = relay ?: throw RelayException(RelayProtocol.Errors.UNAVAILABLE, "Not connected to a relay.")
        val claimed = relay.claim(username)
        val sessions: List<PeerSession>
        synchronized(gate) {
            // A successful claim overwrites both the relay username and the display name sent to
            // peers.
            profile.username = claimed
            profile.displayName = claimed
            saveLocked()
            // The sessions are copied under the lock, so the sends happen outside it.
            sessions = this.sessions.values.toList()
        }
        // Announce the new name to currently connected peers.
        sessions.forEach { scope.launch { safeSend(it, profileMessage()) } }
        listener.onRelayChanged()
        return claimed
    }

    /**
     * Resolves a username via the relay and registers it as a contact; the
     * returned [ContactInfo] is also reported to [Listener.onContactChanged].
     *
     * @throws RelayException if not registered, or when not connected
     */
    suspend fun addContactByUsername(username: String): ContactInfo {
        val relay = relay ?: throw RelayException(RelayProtocol.Errors.UNAVAILABLE, "Not connected to a relay.")
        val found = relay.lookup(username)
        // Looking up our own username is rejected before any contact is created.
        if (found.fingerprint == fingerprintHex) {
            throw RelayException(RelayProtocol.Errors.INVALID, "That's you.")
        }
        var shouldEmitPresence = false
        val info = synchronized(gate) {
            check(!disposed) { "The chat node was closed." }
            // An existing contact keeps its key, name and verification, and only its username is
            // refreshed. A new contact stores the relay's key in Base64 and uses the username as
            // its name.
            val contact = contacts.getOrPut(found.fingerprint) {
                Contact(
                    fingerprint = found.fingerprint,
                    publicKey = Base64.getEncoder().encodeToString(found.publicKey),
                    name = found.username,
                    lastSeen = System.currentTimeMillis(),
                )
            }
            contact.username = found.username
            // Presence is recorded only if the relay that answered is still current. add() returns
            // false when the fingerprint was already online, so no duplicate event is emitted.
            if (found.online && relay === this.relay && online.add(found.fingerprint)) {
                shouldEmitPresence = true
            }
            saveLocked()
            contact.toInfo()
        }
        // The watch list is refreshed so that it includes the new contact.
        updateWatchList()
        listener.onContactChanged(info)
        if (shouldEmitPresence) {
            listener.onPresenceChanged(PresenceEvent(found.fingerprint, true))
        }
        return info
    }

    // --- Relay event handling --------------------------------------------------

    private fun startRelay(address: RelayAddress) {
        // Pass the learned relay fingerprint for trust-on-first-use.
        val pinned = synchronized(gate) { profile.relayFingerprint }
        // The display name is passed as a lambda rather than a value, so a later rename is seen
        // whenever the client invokes it.
        val client = RelayClient(address, identity, { displayName }, pinned, relayListener, options.clock)
        // The watch list is set before start().
        client.setWatchList(contactFingerprints())
        synchronized(gate) {
            // If dispose() ran in the meantime, the client never becomes current and is never
            // started.
            if (disposed) return
            relay = client
        }
        client.start()
    }

    private fun onRelayStatusChanged(client: RelayClient) {
        val goingOffline: List<String>
        synchronized(gate) {
            // A stale listener from a replaced relay must never clear another relay's presence.
            if (client !== this.relay) return
            // When the relay comes ONLINE, the node adopts the client's username and saves only
            // when it differs.
            if (client.currentStatus == RelayStatus.ONLINE) {
                if (profile.username != client.currentUsername) {
                    profile.username = client.currentUsername
                    saveLocked()
                }
                goingOffline = emptyList()
            } else {
                // Presence is relay-local: report everyone believed online as offline.
                goingOffline = online.toList()
                online.clear()
            }
        }
        // Every status change from the current client fires onRelayChanged, even when no presence
        // changed.
        listener.onRelayChanged()
        goingOffline.forEach { listener.onPresenceChanged(PresenceEvent(it, false)) }
    }

    private fun onPresence(client: RelayClient, fingerprint: String, isOnline: Boolean, username: String?) {
        val changedContact: ContactInfo?
        val wasChanged: Boolean
        val shouldReconnect: Boolean
        synchronized(gate) {
            // Relay-local presence from an outdated client instance must never change the active relay's belief.
            if (client !== this.relay) return
            // wasChanged is true only when the set actually changed, so repeated reports of the
            // same state emit no event.
            wasChanged = if (isOnline) online.add(fingerprint) else online.remove(fingerprint)
            // A peer coming online is dialled only when there is something queued for it.
            shouldReconnect = isOnline && !outbox[fingerprint].isNullOrEmpty()
            // The relay repeats the username on presence; pick up a rename.
            val contact = contacts[fingerprint]
            // Renames are applied only to known contacts. Unknown fingerprints are still tracked
            // in `online`.
            changedContact = if (username != null && contact != null && contact.username != username) {
                contact.username = username
                saveLocked()
                contact.toInfo()
            } else {
                null
            }
        }
        changedContact?.let(listener::onContactChanged)
        if (wasChanged) listener.onPresenceChanged(PresenceEvent(fingerprint, isOnline))
        // tryConnectInBackground rechecks every condition under the gate before dialling.
        if (shouldReconnect) tryConnectInBackground(fingerprint)
    }

    // --- Sessions ------------------------------------------------------------

    @Throws(SocketException::class, UnknownHostException::class, HandshakeException::class, RelayException::class)
    private suspend fun dial(fingerprint: String) {
        // The relay is captured once for the whole dial.
        val relay = relay ?: throw RelayException(RelayProtocol.Errors.UNAVAILABLE, "Not connected to a relay.")
        val token = relay.requestCall(fingerprint)
        // requestCall and openDataSocket run before the try, so a failure there leaves no socket
        // to close here.
        val socket = relay.openDataSocket(token)
        // Close the socket on every failure, including cancellation, so it
        // never leaks.
        try {
            val result = try {
                // The handshake is bounded by options.handshakeTimeoutMs, and the lambda supplies
                // the timeout error message.
                Sockets.withDeadline(socket, options.handshakeTimeoutMs, { TimeoutException("They didn't answer.") }) {
                    Handshake.initiate(
                        socket.getInputStream(),
                        socket.getOutputStream(),
                        identity,
                        displayName,
                        Hex.decode(fingerprint),
                    )
                }
            } catch (error: IOException) {
                // IOExceptions during the handshake are reported as a HandshakeException, with the
                // original error as the cause.
                throw HandshakeException("The connection closed before the secure handshake finished.", error)
            }
            // isInitiator is true here. No username is passed, so the contact's stored username is
            // left unchanged.
            registerSession(PeerSession(socket, result, true, options.clock), username = null)
        } catch (error: Throwable) {
            Sockets.closeQuietly(socket)
            throw error
        }
    }

    /**
     * Handles one incoming call: opens the data socket, handshakes, then
     * verifies that the key matches who the relay said was calling.
     *
     * At most 16 handshakes run at once; further calls are dropped.
     */
    private suspend fun acceptCall(relay: RelayClient, call: RelayIncomingCall) {
        // The permit is released in the finally block on every path after it has been acquired.
        if (!handshakeSlots.tryAcquire()) return // under a flood: drop the call
        try {
            val socket = try {
                // A failure to open the socket is only logged; the caller never sees it.
                relay.openDataSocket(call.token)
            } catch (error: Exception) {
                trace("Couldn't take a call: ${error.message}")
                return
            }
            val result: HandshakeResult
            try {
                result = Sockets.withDeadline(
                    socket,
                    options.handshakeTimeoutMs,
                    { TimeoutException("The caller didn't finish the handshake.") },
                ) {
                    Handshake.respond(socket.getInputStream(), socket.getOutputStream(), identity, displayName)
                }
            } catch (error: Exception) {
                trace("Call failed: ${error.message}")
                Sockets.closeQuietly(socket)
                return
            }

            // The relay's announcement is checked against the key actually proven in the
            // handshake. On a mismatch, both halves of the handshake result and the socket are
            // discarded, and no session is registered.
            if (KeyFingerprint.computeHex(result.peerPublicKey) != call.fingerprint) {
                trace("Call dropped: the key didn't match who the relay announced.")
                result.send.dispose()
                result.receive.dispose()
                Sockets.closeQuietly(socket)
                return
            }
            registerSession(
                PeerSession(socket, result, false, options.clock),
                username = call.username,
            )
        } finally {
            handshakeSlots.release()
        }
    }

    /**
     * Installs [session] as the live session for its peer. When both sides
     * dial at once, the connection chosen by [prefer] survives.
     *
     * After registration a profile frame announces our name and the outbox
     * is flushed through the new session.
     */
    private fun registerSession(session: PeerSession, username: String?) {
        val fingerprint = session.peerFingerprint
        // A null result means the node was closed, our dial's contact was forgotten meanwhile, or
        // the previous session won the tie-break.
        val registration = synchronized(gate) {
            if (disposed) return@synchronized null
            // Only a handshake the peer starts recreates a forgotten contact.
            if (session.isInitiator && fingerprint !in contacts) return@synchronized null
            // A previous session that is already closed does not compete; the new one simply
            // replaces it.
            val previous = sessions[fingerprint]?.takeIf { it.isOpen }
            // Deterministic tie-break: the connection dialled by the smaller
            // fingerprint survives on BOTH sides, so they can never end up
            // with different survivors.
            if (previous != null) {
                val preferred = prefer(previous, session)
                if (preferred === previous) return@synchronized null // previous wins
            }
            // The map entry is replaced before the old session is closed, so the old session's
            // onSessionClosed fails its identity check and emits no disconnect or QUEUED events.
            sessions[fingerprint] = session

            var isNew = false
            val contact = contacts[fingerprint] ?: run {
                isNew = true
                Contact(
                    fingerprint = fingerprint,
                    publicKey = Base64.getEncoder().encodeToString(session.peerPublicKey),
                    lastSeen = System.currentTimeMillis(),
                ).also { contacts[fingerprint] = it }
            }
            // The contact's name is overwritten with the name from the handshake on every
            // registration.
            contact.name = session.peerName
            contact.lastSeen = System.currentTimeMillis()
            if (username != null) contact.username = username
            saveLocked()
            // Snapshot the contact while the gate is held.
            Registration(contact.toInfo(), previous, isNew)
        }
        if (registration == null) {
            // The losing session has no handlers attached yet, so its close never reaches
            // onSessionClosed.
            session.close() // shutting down, forgotten, or the existing session won
            return
        }

        // Both handlers are attached before start().
        session.onMessage = this::onSessionMessage
        session.onClosed = this::onSessionClosed
        session.start()
        // The replaced session is closed only after the new one has started.
        registration.replaced?.close()
        if (registration.newContact) updateWatchList()

        trace("Secure session with ${session.peerName} (${KeyFingerprint.shortIdFromHex(fingerprint)}).")
        listener.onContactChanged(registration.info)
        listener.onPeerConnected(
            PeerConnectedEvent(fingerprint, session.peerName, session.peerPublicKey, session.isInitiator),
        )

        // Introduce ourselves, then replay everything this peer owes an ack for.
        scope.launch { safeSend(session, profileMessage()) }
        // The profile frame and the flush are separate coroutines, so their order on the wire is
        // not guaranteed.
        scope.launch { flushOutbox(fingerprint) }
    }

    /**
     * Picks which of two sessions with the same peer survives: the one
     * dialled by the smaller fingerprint, so both sides choose the same
     * connection. If both were dialled by the same side, the candidate wins.
     */
    private fun prefer(existing: PeerSession, candidate: PeerSession): PeerSession {
        // A session we initiated was dialled by our own fingerprint; an incoming session was
        // dialled by the peer's fingerprint.
        fun dialer(session: PeerSession) =
            if (session.isInitiator) fingerprintHex else session.peerFingerprint
        val ours = dialer(existing)
        val theirs = dialer(candidate)
        return when {
            ours == theirs -> candidate // same dialer: keep the newer session
            // For example, with ours "1f…" and the peer's "a3…", our outgoing session has dialer
            // "1f…" and their call has dialer "a3…". Since "1f…" < "a3…", the session we dialled
            // survives. The peer computes the same dialers for the same two connections, so it
            // keeps that session too.
            ours < theirs -> existing
            else -> candidate
        }
    }

    private fun onSessionClosed(session: PeerSession, error: Throwable?) {
        val fingerprint = session.peerFingerprint
        val unacked: List<String>
        synchronized(gate) {
            // Only the current session for the peer is cleaned up. A replaced or losing session
            // returns here without any effect.
            if (sessions[fingerprint] !== session) return
            sessions.remove(fingerprint)
            unacked = outbox[fingerprint].orEmpty().map { it.message.id }
            // Those messages must be (re)sent on the next session.
            outbox[fingerprint]?.forEach { it.sentOnSession = 0 }
        }
        val summary = describeClose(error)
        trace("Session with ${session.peerName} ended: $summary")
        listener.onPeerDisconnected(PeerDisconnectedEvent(fingerprint, summary))
        // Every unacked id is reported as QUEUED, including ids that were never sent.
        unacked.forEach {
            listener.onDeliveryChanged(DeliveryEvent(fingerprint, it, DeliveryState.QUEUED))
        }
    }

    private fun onSessionMessage(session: PeerSession, message: WireMessage) {
        val fingerprint = session.peerFingerprint
        when (message.type) {
            WireMessage.Types.CHAT -> {
                val id = message.id
                val text = message.text
                // Malformed or oversized chat frames are dropped without an ack.
                if (id == null || !WireMessage.isValidId(id) || text.isNullOrEmpty()) return
                if (text.length > WireMessage.MAX_TEXT_LENGTH) return
                // Ack before deduplicating: a replay after lost acks must be acked too.
                scope.launch { safeSend(session, WireMessage(WireMessage.Types.ACK, id)) }
                val isNew = synchronized(gate) {
                    // The window holds 4096 ids per peer. Once the 4097th distinct id arrives, the
                    // oldest is evicted, so a replay of that id would be delivered again.
                    seen.getOrPut(fingerprint) { RecentIds(4096) }.add(id)
                }
                if (!isNew) return
                val receivedAt = System.currentTimeMillis()
                // The sender's timestamp is untrusted: future values are
                // clamped to now, and missing ones or ones older than thirty
                // days fall back to the receive time.
                val peerStamp = message.sentAt
                // With receive time R: a stamp of R−60 s is kept; a stamp of R+5 min is clamped to
                // R; a stamp of R−31 days falls back to R.
                val sentAt = when {
                    peerStamp != null && peerStamp > 0 ->
                        minOf(peerStamp, receivedAt).takeIf { it > receivedAt - THIRTY_DAYS_MS }
                            ?: receivedAt
                    else -> receivedAt
                }
                listener.onMessageReceived(
                    ChatMessageEvent(fingerprint, id, text, sentAt = sentAt, receivedAt = receivedAt),
                )
            }
            WireMessage.Types.ACK -> {
                val id = message.id ?: return
                // Ack in the right peer's box only: a session for peer A
                // must never remove an outbox entry belonging to B.
                val wasPending = synchronized(gate) {
                    // removeAll returns true only if an entry was actually removed. A duplicate
                    // ack, or an ack for an unknown peer, yields false and emits no second
                    // DELIVERED event.
                    outbox[fingerprint]?.removeAll { it.message.id == id } == true
                }
                if (wasPending) listener.onDeliveryChanged(DeliveryEvent(fingerprint, id, DeliveryState.DELIVERED))
            }
            WireMessage.Types.TYPING -> listener.onPeerTyping(fingerprint)
            WireMessage.Types.PROFILE -> {
                val changedContact: ContactInfo
                synchronized(gate) {
                    // A name that sanitize rejects comes back null and is ignored. Frames from
                    // peers that are not contacts change nothing.
                    val peerName = DisplayNames.sanitize(message.name)
                    val contact = contacts[fingerprint] ?: return
                    if (peerName == null || peerName == contact.name) return
                    contact.name = peerName
                    saveLocked()
                    changedContact = contact.toInfo()
                }
                listener.onContactChanged(changedContact)
            }
            // Unknown types are ignored for forward compatibility.
            else -> Unit
        }
    }

    /**
     * Sends, one at a time, every queued message for [fingerprint] that was
     * not yet sent on its current session. Flushes for one peer are
     * serialised by a per-peer mutex. A failed send resets its entry and ends
     * the flush; the entry is retried by a later flush. The receiver
     * deduplicates by id, so a resend is harmless.
     */
    private suspend fun flushOutbox(fingerprint: String) {
        // The mutex is held across suspending sends, so a second flush for the same peer waits and
        // then finds no entries left unsent on this session.
        val flushGate = synchronized(gate) { flushGates.getOrPut(fingerprint) { Mutex() } }
        flushGate.withLock {
            while (true) {
                val (session, entry) = synchronized(gate) {
                    val session = sessions[fingerprint]
                    val queue = outbox[fingerprint]
                    // This return leaves flushOutbox, and withLock's finally block releases the
                    // mutex on the way out.
                    if (disposed || session == null || queue == null) return
                    // An entry qualifies if it was sent on another session or reset to 0. Entries
                    // go out in queue order.
                    val entry = queue.firstOrNull { it.sentOnSession != session.id } ?: return
                    // Mark the entry as sent on this session before sending.
                    entry.sentOnSession = session.id
                    session to entry
                }
                try {
                    session.send(
                        WireMessage(
                            WireMessage.Types.CHAT,
                            entry.message.id,
                            entry.message.text,
                            entry.message.createdAt,
                        ),
                    )
                } catch (error: Exception) {
                    // The entry is reset so a later flush resends it. Returning here also holds
                    // back every entry behind it, which preserves order.
                    synchronized(gate) { entry.sentOnSession = 0 }
                    trace("Send failed, will retry: ${error.message}")
                    return
                }
                // If the ack arrived while the send was in progress, DELIVERED has already been
                // reported and SENT is skipped.
                val stillQueued = synchronized(gate) { outbox[fingerprint]?.contains(entry) == true }
                if (stillQueued) {
                    listener.onDeliveryChanged(DeliveryEvent(fingerprint, entry.message.id, DeliveryState.SENT))
                }
            }
        }
    }

    /**
     * Best-effort dial of a peer the relay reports online. There is no caller
     * to receive a failure, so failures only become a log line.
     */
    private fun tryConnectInBackground(fingerprint: String) {
        // All conditions are checked together under the gate, so no dial starts for an offline
        // peer, a connected peer, or one already being dialled.
        val shouldTry = synchronized(gate) {
            !disposed && fingerprint !in sessions && fingerprint !in connecting &&
                relay?.currentStatus == RelayStatus.ONLINE &&
                fingerprint in online
        }
        if (!shouldTry) return
        val pending = connect(fingerprint)
        // The await runs in its own coroutine so this method returns immediately.
        scope.launch {
            try {
                pending.await()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                trace("Connection to ${KeyFingerprint.shortIdFromHex(fingerprint)}… failed: ${error.message}")
            }
        }
    }

    /**
     * Periodically redials peers that have queued messages but no session.
     * [tryConnectInBackground] launches each dial, so a stuck handshake does
     * not hold up the loop.
     */
    private suspend fun maintenanceLoop() {
        // The first check happens one interval after start. The loop ends when dispose() cancels
        // the scope and delay throws.
        while (scope.isActive) {
            delay(options.retryIntervalMs)
            // Candidates are chosen under the lock, and the dials are launched after it is
            // released.
            val candidates = synchronized(gate) {
                outbox
                    .filter { (fingerprint, messages) ->
                        messages.isNotEmpty() && fingerprint !in sessions
                    }
                    .keys
                    .toList()
            }
            candidates.forEach { tryConnectInBackground(it) }
        }
    }

    // --- Helpers ---------------------------------------------------------------

    private fun profileMessage(): WireMessage = WireMessage(WireMessage.Types.PROFILE, name = displayName)

    /**
     * Send failures become log lines only, and the caller never learns of them.
     */
    private suspend fun safeSend(session: PeerSession, message: WireMessage) {
        try {
            session.send(message)
        } catch (error: Exception) {
            trace("Send to ${session.peerName} failed: ${error.message}")
        }
    }

    /**
     * The copy gives the relay its own list, unaffected by later changes to `contacts`.
     */
    private fun contactFingerprints(): List<String> = synchronized(gate) { contacts.keys.toList() }

    /** Updates the relay's watch list to the current contacts. */
    private fun updateWatchList() {
        // With no relay nothing happens; startRelay sets the list when it creates a client.
        relay?.setWatchList(contactFingerprints())
    }

    /**
     * The list is created lazily. Its one caller, sendMessage, holds the gate.
     */
    private fun outboxFor(fingerprint: String): MutableList<OutboxEntry> =
        outbox.getOrPut(fingerprint) { ArrayList() }

    /**
     * Must be called with `gate` held. It copies every contact into the profile before saving.
     * After dispose nothing is written, and a failed save is only logged, leaving memory ahead of
     * disk.
     */
    private fun saveLocked() {
        if (disposed) return
        profile.contacts = contacts.values.toMutableList()
        try {
            store.save(profile)
        } catch (error: Exception) {
            trace("Couldn't save profile: ${error.message}")
        }
    }

    /**
     * An empty stored key maps to an empty array instead of being decoded.
     */
    private fun Contact.toInfo(): ContactInfo = ContactInfo(
        fingerprint = fingerprint,
        publicKey = if (publicKey.isEmpty()) ByteArray(0) else Base64.getDecoder().decode(publicKey),
        name = name,
        username = username,
        verified = verified,
        lastSeen = lastSeen,
    )

    /**
     * The branches are tried top to bottom, and EOFException is a subclass of IOException, so it
     * must come before the IOException branch to keep its own wording.
     */
    private fun describeClose(error: Throwable?): String = when (error) {
        null -> "closed"
        is LocalCloseException -> error.message ?: "closed"
        is CancellationException -> "closed"
        is TimeoutException -> "the other side stopped responding"
        is EOFException -> "the other side left"
        // A failed authenticator means the traffic was altered.
        is GeneralSecurityException -> "a message failed authentication, so the connection was dropped"
        is IOException -> "connection lost"
        else -> error.message ?: "closed"
    }

    /** Forwards a diagnostic line to the listener. */
    private fun trace(line: String) {
        // saveLocked calls this while `gate` is held, so onLog can run inside the lock, unlike
        // most other callbacks.
        listener.onLog(line)
    }

    /** Why we closed a session ourselves, as a testable cause. */
    private class LocalCloseException(message: String) : Exception(message)

    /**
     * Carries the snapshot out of the critical section in registerSession, so listener calls and
     * session cleanup happen without the lock.
     */
    private class Registration(
        val info: ContactInfo,
        val replaced: PeerSession?,
        val newContact: Boolean,
    )

    /**
     * One queued message, together with the id of the session its current copy was sent on.
     */
    private class OutboxEntry(val message: OutgoingMessage) {
        // id of the session its current copy was sent on; reset when that session dies
        var sentOnSession: Long = 0
    }

    /** Bounded de-duplication window; the oldest id is dropped first. */
    private class RecentIds(private val capacity: Int) {
        /**
         * A LinkedHashSet keeps insertion order, so first() is the oldest id. Re-adding an id that
         * is already present does not move it.
         */
        private val ids = LinkedHashSet<String>()

        /** @return false if [id] was already seen */
        fun add(id: String): Boolean {
            if (!ids.add(id)) return false
            // With a capacity of 3, adding a, b, c, d leaves b, c, d.
            if (ids.size > capacity) ids.remove(ids.first())
            return true
        }
    }

    /**
     * Calling dispose() again returns at once. State is detached under the lock, and everything is
     * closed outside it.
     */
    fun dispose() {
        val closing: List<PeerSession>
        val relay: RelayClient?
        val dials: List<CompletableDeferred<Unit>>
        synchronized(gate) {
            if (disposed) return
            disposed = true
            closing = sessions.values.toList()
            sessions.clear()
            relay = this.relay
            this.relay = null
            dials = connecting.values.toList()
            connecting.clear()
        }
        // The scope is cancelled first, which stops the maintenance loop, pending flushes and
        // in-flight dials.
        scope.cancel()
        relay?.dispose()
        closing.forEach { it.close() }
        // Pending connect() results are failed so awaiting callers don't hang. A dial coroutine's
        // later attempt to complete an already-completed Deferred has no effect.
        dials.forEach { it.completeExceptionally(CancellationException("Banko Chat was closed.")) }
    }

    /**
     * THIRTY_DAYS_MS works out to 2_592_000_000 ms.
     */
    private companion object {
        /** Thirty days in ms; see the timestamp check in [onSessionMessage]. */
        const val THIRTY_DAYS_MS: Long = 30L * 24 * 60 * 60 * 1000
    }
}
