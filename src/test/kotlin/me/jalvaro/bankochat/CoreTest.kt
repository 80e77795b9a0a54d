/*
 * Tests the core library on the JVM without the app: the handshake between two software identities
 * over a loopback socket, the parsing rules for relay addresses and usernames, and two ChatNode
 * peers finding each other through the relay and confirming delivery. handshake() runs the
 * responder on a worker thread and the initiator on the test thread, then pairs their results, so
 * each test can check both ends.
 */
package me.jalvaro.bankochat

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import me.jalvaro.bankochat.core.ChatMessageEvent
import me.jalvaro.bankochat.core.ChatNode
import me.jalvaro.bankochat.core.DeliveryEvent
import me.jalvaro.bankochat.core.DeliveryState
import me.jalvaro.bankochat.core.crypto.Handshake
import me.jalvaro.bankochat.core.crypto.HandshakeResult
import me.jalvaro.bankochat.core.crypto.KeyFingerprint
import me.jalvaro.bankochat.core.crypto.PeerIdentityMismatchException
import me.jalvaro.bankochat.core.crypto.SoftwareIdentity
import me.jalvaro.bankochat.core.relay.RelayAddress
import me.jalvaro.bankochat.core.relay.RelayException
import me.jalvaro.bankochat.core.relay.Usernames
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest {
    /**
     * New keys for each test instance; in handshake() alice always initiates and bob always
     * responds.
     */
    private val alice = SoftwareIdentity.generate()
    private val bob = SoftwareIdentity.generate()

    /** Runs a handshake over loopback; the initiator pins [expected]. */
    private fun handshake(expected: ByteArray?): Pair<HandshakeResult, HandshakeResult> {
        ServerSocket(0).use { server ->
            val responder = Executors.newSingleThreadExecutor().submit<HandshakeResult> {
                server.accept().use { Handshake.respond(it.getInputStream(), it.getOutputStream(), bob, "Bob") }
            }
            // Port 0 left the choice of a free port to the system, so the initiator dials whatever
            // localPort turned out to be.
            Socket("127.0.0.1", server.localPort).use {
                val initiator = Handshake.initiate(it.getInputStream(), it.getOutputStream(), alice, "Alice", expected)
                return initiator to responder.get()
            }
        }
    }

    @Test
    fun handshakeAuthenticatesBothSidesAndSealsTraffic() {
        val (a, b) = handshake(KeyFingerprint.compute(bob.publicKey))
        assertArrayEquals(bob.publicKey, a.peerPublicKey)
        assertArrayEquals(alice.publicKey, b.peerPublicKey)
        assertEquals("Bob", a.peerName)
        assertEquals("Alice", b.peerName)
        // Each side's send seals frames that the other side's receive opens, checked in both
        // directions.
        assertArrayEquals("hi".toByteArray(), b.receive.decrypt(a.send.encrypt("hi".toByteArray())))
        assertArrayEquals("yo".toByteArray(), a.receive.decrypt(b.send.encrypt("yo".toByteArray())))

        val frame = a.send.encrypt("tamper".toByteArray())
        // Flipping the lowest bit of the last byte must make decryption throw rather than return
        // altered text.
        frame[frame.size - 1] = (frame[frame.size - 1].toInt() xor 1).toByte()
        assertThrows(Exception::class.java) { b.receive.decrypt(frame) }
    }

    @Test
    fun handshakeRefusesAnUnexpectedPeerKey() {
        val someoneElse = SoftwareIdentity.generate()
        // The mismatch comes from Handshake.initiate on the test thread, before responder.get() is
        // reached, so it is not wrapped in an ExecutionException.
        assertThrows(PeerIdentityMismatchException::class.java) {
            handshake(KeyFingerprint.compute(someoneElse.publicKey))
        }
    }

    @Test
    fun relayAddressesAndUsernamesFollowTheirRules() {
        val plain = RelayAddress.parseOrNull("relay.chat.example")!!
        assertEquals(RelayAddress.DEFAULT_PORT, plain.port)
        assertEquals(8000, RelayAddress.parseOrNull("relay.chat.example:8000")!!.port)
        // An address pinned to a fingerprint prints in a form that parses back to the same
        // fingerprint.
        val pinned = RelayAddress.parseOrNull(plain.copy(fingerprintHex = alice.fingerprintHex).toString())!!
        assertEquals(alice.fingerprintHex, pinned.fingerprintHex)
        assertTrue(RelayAddress.parse("not a host!") is RelayAddress.Parsed.Invalid)

        // Normalizing drops the leading '@' and lowercases; a leading hyphen or a space makes the
        // name invalid.
        assertEquals("alice", Usernames.normalizeOrNull("@Alice"))
        assertTrue(Usernames.normalize("-alice") is Usernames.Result.Invalid)
        assertTrue(Usernames.normalize("al ice") is Usernames.Result.Invalid)
    }

    @Test
    fun nodesFindEachOtherThroughTheRelayAndConfirmDelivery() {
        val states = CopyOnWriteArrayList<DeliveryState>()
        val received = CopyOnWriteArrayList<String>()
        val aliceName = AppDriver.uniqueName("alice")
        val bobName = AppDriver.uniqueName("bob")
        val a = AppDriver.peer(aliceName, object : ChatNode.Listener {
            override fun onDeliveryChanged(event: DeliveryEvent) { states += event.state }
        })
        val b = AppDriver.peer(bobName, object : ChatNode.Listener {
            override fun onMessageReceived(event: ChatMessageEvent) { received += event.text }
        })
        try {
            val contact = runBlocking { a.addContactByUsername("@$bobName") }
            assertEquals(b.fingerprintHex, contact.fingerprint)
            // An unknown name makes the lookup throw RelayException instead of returning a
            // contact.
            assertThrows(RelayException::class.java) { runBlocking { a.addContactByUsername("nobody-here") } }

            a.sendMessage(contact.fingerprint, "hello bob")
            // Polls every 20 ms for at most 10 s, so a lost acknowledgement fails the assertions
            // below instead of hanging the test.
            val deadline = System.currentTimeMillis() + 10_000
            while (DeliveryState.DELIVERED !in states && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals(listOf("hello bob"), received)
            // SENT is skipped when the ack beats it; DELIVERED always comes last.
            assertEquals(DeliveryState.DELIVERED, states.last())
            assertTrue(DeliveryState.QUEUED !in states)
        } finally {
            a.dispose()
            b.dispose()
        }
    }
}
