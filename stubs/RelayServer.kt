/*
 * STAND-IN for the Banko Chat relay server, which is not part of this project. It speaks the
 * protocol that core/relay/RelayClient and RelayProtocol describe, reusing the app's own
 * handshake, session and message classes:
 * - a control connection starts with 'C', runs Handshake.respond, then carries WireMessages: the
 *   relay says welcome with the username the key holds, answers claim, release, lookup and call
 *   (replies carry `re`, refusals are type "error" with a code and text), keeps each client's
 *   watch list and sends presence when a watched key comes or goes, and rings the callee with
 *   incoming;
 * - a data connection starts with 'D' and a 32-byte call token; the two sides of a token are
 *   joined and bytes are copied both ways.
 * Usernames and keys live in memory. Run it with `main` (port 47830 unless one is given).
 */
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import me.jalvaro.bankochat.core.Hex
import me.jalvaro.bankochat.core.crypto.Handshake
import me.jalvaro.bankochat.core.crypto.SoftwareIdentity
import me.jalvaro.bankochat.core.net.Framing
import me.jalvaro.bankochat.core.net.PeerSession
import me.jalvaro.bankochat.core.net.Sockets
import me.jalvaro.bankochat.core.protocol.WireMessage
import me.jalvaro.bankochat.core.relay.RelayAddress
import me.jalvaro.bankochat.core.relay.RelayProtocol
import me.jalvaro.bankochat.core.relay.RelayProtocol.Errors
import me.jalvaro.bankochat.core.relay.RelayProtocol.Types
import me.jalvaro.bankochat.core.relay.Usernames

class RelayServer(port: Int = RelayAddress.DEFAULT_PORT, host: InetAddress = InetAddress.getLoopbackAddress()) {
    val identity = SoftwareIdentity.generate()
    private val server = ServerSocket(port, 50, host)
    private val random = SecureRandom()
    private val lock = Any()

    private class Client(val session: PeerSession) {
        var watching: Set<String> = emptySet()
    }

    /** Username to fingerprint, fingerprint to public key, and who is connected now. */
    private val names = HashMap<String, String>()
    private val keys = HashMap<String, ByteArray>()
    private val online = HashMap<String, Client>()
    /** Call tokens handed out, and the data socket waiting for its other side. */
    private val tokens = HashSet<String>()
    private val waiting = HashMap<String, Socket>()

    val port: Int get() = server.localPort

    fun start(): RelayServer {
        thread(isDaemon = true, name = "relay") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
        return this
    }

    fun close() {
        server.close()
        synchronized(lock) { online.values.toList() }.forEach { it.session.close() }
    }

    private fun serve(socket: Socket) {
        try {
            when (socket.getInputStream().read().toByte()) {
                RelayProtocol.CONTROL_PREAMBLE -> control(socket)
                RelayProtocol.DATA_PREAMBLE -> data(socket)
                else -> socket.close()
            }
        } catch (_: Exception) {
            Sockets.closeQuietly(socket)
        }
    }

    private fun control(socket: Socket) {
        val result = Handshake.respond(socket.getInputStream(), socket.getOutputStream(), identity, "relay")
        val client = Client(PeerSession(socket, result, false))
        val fingerprint = client.session.peerFingerprint
        val previous = synchronized(lock) {
            keys[fingerprint] = result.peerPublicKey
            online.put(fingerprint, client)
        }
        previous?.session?.close()
        client.session.onMessage = { _, message -> handle(client, fingerprint, message) }
        client.session.onClosed = { _, _ ->
            val gone = synchronized(lock) { online.remove(fingerprint, client) }
            if (gone) announce(fingerprint, false)
        }
        client.session.start()
        send(client, WireMessage(Types.WELCOME, username = usernameOf(fingerprint)))
        announce(fingerprint, true)
    }

    private fun handle(client: Client, fingerprint: String, message: WireMessage) {
        val re = message.id
        val reply: WireMessage = when (message.type) {
            Types.CLAIM -> {
                val wanted = Usernames.normalizeOrNull(message.username)
                    ?: return send(client, error(re, Errors.INVALID, "That isn't a valid username."))
                val taken = synchronized(lock) {
                    val owner = names[wanted]
                    if (owner != null && owner != fingerprint) true
                    else {
                        names.values.remove(fingerprint)
                        names[wanted] = fingerprint
                        false
                    }
                }
                if (taken) return send(client, error(re, Errors.TAKEN, "@$wanted is taken."))
                announce(fingerprint, true)
                WireMessage(Types.OK, re = re, username = wanted)
            }
            Types.RELEASE -> {
                synchronized(lock) { names.values.remove(fingerprint) }
                WireMessage(Types.OK, re = re)
            }
            Types.LOOKUP -> {
                val wanted = Usernames.normalizeOrNull(message.username)
                val found = synchronized(lock) { names[wanted]?.let { it to keys.getValue(it) } }
                    ?: return send(client, error(re, Errors.NOT_FOUND, "Nobody is called @$wanted here."))
                WireMessage(
                    Types.USER, re = re, username = wanted,
                    publicKey = Base64.getEncoder().encodeToString(found.second),
                    online = synchronized(lock) { found.first in online },
                )
            }
            Types.WATCH -> {
                val list = message.fingerprints.orEmpty().toSet()
                synchronized(lock) { client.watching = list }
                list.forEach { watched ->
                    val isOnline = synchronized(lock) { watched in online }
                    send(client, presence(watched, isOnline))
                }
                return
            }
            Types.CALL -> {
                val callee = synchronized(lock) { online[message.fingerprint] }
                    ?: return send(client, error(re, Errors.OFFLINE, "They aren't online."))
                val token = Hex.encode(ByteArray(RelayProtocol.TOKEN_LENGTH).also(random::nextBytes))
                synchronized(lock) { tokens += token }
                send(callee, WireMessage(Types.INCOMING, token = token, fingerprint = fingerprint, username = usernameOf(fingerprint)))
                WireMessage(Types.OK, re = re, token = token)
            }
            else -> error(re, Errors.BAD_REQUEST, "Unknown request.")
        }
        send(client, reply)
    }

    /** Joins the two sides of a call token, then copies bytes both ways until either side ends. */
    private fun data(socket: Socket) {
        val token = Hex.encode(Framing.readExactly(socket.getInputStream(), RelayProtocol.TOKEN_LENGTH))
        val other = synchronized(lock) {
            if (token !in tokens) null.also { socket.close() }
            else waiting.remove(token).also { if (it == null) waiting[token] = socket else tokens -= token }
        } ?: return
        thread(isDaemon = true) { pipe(other.getInputStream(), socket.getOutputStream(), other, socket) }
        pipe(socket.getInputStream(), other.getOutputStream(), socket, other)
    }

    private fun pipe(from: InputStream, to: OutputStream, a: Socket, b: Socket) {
        try {
            from.copyTo(to, 4096)
        } catch (_: Exception) {
        } finally {
            Sockets.closeQuietly(a)
            Sockets.closeQuietly(b)
        }
    }

    private fun announce(fingerprint: String, isOnline: Boolean) {
        val watchers = synchronized(lock) { online.values.filter { fingerprint in it.watching } }
        watchers.forEach { send(it, presence(fingerprint, isOnline)) }
    }

    private fun presence(fingerprint: String, isOnline: Boolean) =
        WireMessage(Types.PRESENCE, fingerprint = fingerprint, online = isOnline, username = usernameOf(fingerprint))

    private fun usernameOf(fingerprint: String): String? =
        synchronized(lock) { names.entries.firstOrNull { it.value == fingerprint }?.key }

    private fun error(re: String?, code: String, text: String) = WireMessage(Types.ERROR, re = re, code = code, text = text)

    private fun send(client: Client, message: WireMessage) {
        try {
            runBlocking { client.session.send(message) }
        } catch (_: Exception) {
            client.session.close()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = RelayServer(args.firstOrNull()?.toInt() ?: RelayAddress.DEFAULT_PORT).start()
            println("Relay stand-in listening on port ${relay.port}, key ${relay.identity.fingerprintHex}")
            Thread.currentThread().join()
        }
    }
}
