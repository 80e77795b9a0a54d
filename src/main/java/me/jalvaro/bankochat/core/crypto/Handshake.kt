/*
 * Runs a handshake over framed streams and returns the peer's verified identity key, its name, and
 * the send and receive cipher states. Each side sends a hello carrying an ephemeral P-256 point,
 * ML-KEM-768 bytes and 32 random bytes. Both hellos are hashed into a transcript, which salts HKDF
 * over the ECDH and ML-KEM secrets. The 128 derived bytes split into two handshake keys and two
 * chain keys. Each side uses its handshake key to AES-GCM-seal its identity key, name and
 * transcript signature, and the chain keys seed the CipherStates. The responder sends its auth
 * frame first, so the initiator verifies the peer, and checks its pin if one is set, before
 * sending its own identity.
 */
package me.jalvaro.bankochat.core.crypto

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.DestroyFailedException

import kotlin.text.Charsets

import me.jalvaro.bankochat.core.DisplayNames
import me.jalvaro.bankochat.core.net.Framing

/**
 * The BankoChat/2 mutual-authentication handshake.
 *
 * Both sides exchange ephemeral P-256 ECDH keys and an ML-KEM-768
 * encapsulation, derive the session keys from both shared secrets and the
 * transcript hash, and then send their identity key, display name and a
 * signature over the transcript, encrypted under a handshake key.
 */
object Handshake {

    /**
     * Hellos must carry exactly this version byte at offset 4; parseHello rejects any other value
     * rather than negotiating.
     */
    const val PROTOCOL_VERSION: Byte = 2
    /**
     * Kept below 256 because the auth frame stores the name's UTF-8 length in a single unsigned
     * byte.
     */
    const val MAX_NAME_BYTES = 120

    internal val MAGIC = "BNKC".toByteArray(Charsets.US_ASCII)
    /**
     * The three labels keep the uses apart: one prefixes the transcript hash, one is the HKDF
     * info, and one prefixes every signed payload.
     */
    private val TRANSCRIPT_LABEL = "BankoChat/2 handshake".toByteArray(Charsets.US_ASCII)
    private val KEYS_LABEL = "BankoChat/2 session keys".toByteArray(Charsets.US_ASCII)
    private val AUTH_LABEL = "BankoChat/2 auth".toByteArray(Charsets.US_ASCII)

    /**
     * Role bytes go both into hello byte 5 and into the signed auth data, so a hello or signature
     * produced by one side is rejected when presented as the other.
     */
    private const val ROLE_INITIATOR: Byte = 1
    private const val ROLE_RESPONDER: Byte = 2
    /**
     * Each side passes these to CipherState together with a chain key, using the same pairings but
     * swapped between send and receive.
     */
    const val DIRECTION_INITIATOR_TO_RESPONDER: Byte = 1
    const val DIRECTION_RESPONDER_TO_INITIATOR: Byte = 2

    private const val HELLO_HEADER_LENGTH = 6
    private const val RANDOM_LENGTH = 32
    private const val SIGNATURE_LENGTH = 64

    // Header, 65-byte P-256 point, ML-KEM-768 encapsulation key (1184) or ciphertext (1088), random.
    private const val INITIATOR_HELLO_LENGTH =
        HELLO_HEADER_LENGTH + P256.PUBLIC_KEY_LENGTH + MLKem768.ENCAPSULATION_KEY_LENGTH + RANDOM_LENGTH
    /**
     * Worked sizes: the initiator hello is 6 + 65 + 1184 + 32 = 1287 bytes, the responder hello 6
     * + 65 + 1088 + 32 = 1191, and the auth frame limit is 16 + 65 + 1 + 120 + 64 = 266.
     */
    private const val RESPONDER_HELLO_LENGTH =
        HELLO_HEADER_LENGTH + P256.PUBLIC_KEY_LENGTH + MLKem768.CIPHERTEXT_LENGTH + RANDOM_LENGTH
    // GCM tag, identity key, name length byte, longest name, signature.
    private const val MAX_AUTH_FRAME = 16 + P256.PUBLIC_KEY_LENGTH + 1 + MAX_NAME_BYTES + SIGNATURE_LENGTH

    /**
     * One generator is shared by every handshake on this object; it only fills the 32-byte hello
     * tails.
     */
    private val random = SecureRandom()

    /** Initiator side: the caller dialed out. */
    @Throws(IOException::class, GeneralSecurityException::class, HandshakeException::class)
    fun initiate(
        input: InputStream,
        output: OutputStream,
        identity: Identity,
        myName: String,
        expectedFingerprint: ByteArray?,
    ): HandshakeResult {
        // Fresh ephemeral P-256 and ML-KEM pairs are made for each call; the ML-KEM pair is
        // destroyed in the outer finally whether or not the handshake succeeds.
        val ephemeral = P256.generateKeyPair()
        val kem = MLKem768.generateKeyPair()
        try {
            val helloI = buildHello(ROLE_INITIATOR, ephemeral, kem.encapsulationKey)
            Framing.writeFrame(output, helloI)

            val helloR = Framing.readFrame(input, RESPONDER_HELLO_LENGTH)
            val (peerEphemeralI, ciphertext) = parseHello(helloR, expectedRole = ROLE_RESPONDER)
            // The secret returned here is zeroed inside deriveKeys, so it must not be read after
            // that call.
            val kemSecret = kem.decapsulate(ciphertext)

            val keys = deriveKeys(ephemeral, peerEphemeralI, kemSecret, helloI, helloR)
            try {
                // The responder's auth frame arrives before this side sends anything identifying,
                // so a peer that fails verification or the pin is rejected before our identity key
                // and name are sent.
                val peer = openAuth(Framing.readFrame(input, MAX_AUTH_FRAME),
                    keys.responderHandshakeKey, keys.transcript, ROLE_RESPONDER)

                // A pinned peer must present the identity key with the expected fingerprint.
                if (expectedFingerprint != null
                    && !MessageDigest.isEqual(KeyFingerprint.compute(peer.publicKey), expectedFingerprint)) {
                    throw PeerIdentityMismatchException(KeyFingerprint.computeHex(peer.publicKey))
                }
                // Comparing identity keys catches a connection to one's own listener; both sides
                // run this check after the signature has verified.
                if (peer.publicKey.contentEquals(identity.publicKey)) {
                    throw HandshakeException("You connected to yourself.")
                }

                // Only now is our own auth frame sealed and sent, under the initiator handshake
                // key.
                Framing.writeFrame(
                    output,
                    sealAuth(identity, myName, keys.initiatorHandshakeKey, keys.transcript, ROLE_INITIATOR),
                )

                // The initiator sends under the initiator chain key and receives under the
                // responder's, mirroring respond.
                return HandshakeResult(
                    peerPublicKey = peer.publicKey,
                    peerName = peer.name,
                    send = CipherState(keys.initiatorChainKey, DIRECTION_INITIATOR_TO_RESPONDER),
                    receive = CipherState(keys.responderChainKey, DIRECTION_RESPONDER_TO_INITIATOR),
                    transcript = keys.transcript,
                )
            } finally {
                // Runs on success and failure alike, zeroing every derived key array; the
                // transcript is not wiped because the result carries it.
                keys.wipe()
            }
        } finally {
            kem.destroy()
        }
    }

    /** Responder side: the caller accepted an incoming connection. */
    @Throws(IOException::class, GeneralSecurityException::class, DestroyFailedException::class, HandshakeException::class)
    fun respond(
        input: InputStream,
        output: OutputStream,
        identity: Identity,
        myName: String,
    ): HandshakeResult {
        // The responder receives first; nothing is generated until the initiator hello parses and
        // its ML-KEM key validates.
        val helloI = Framing.readFrame(input, INITIATOR_HELLO_LENGTH)
        val (peerEphemeralI, peerKemKey) = parseHello(helloI, expectedRole = ROLE_INITIATOR)

        val ephemeral = P256.generateKeyPair()
        // Encapsulating to the initiator's key yields the ciphertext sent back and a shared secret
        // that deriveKeys later zeroes.
        val encapsulation = MLKem768.encapsulate(peerKemKey)
        val helloR = buildHello(ROLE_RESPONDER, ephemeral, encapsulation.ciphertext)

        val keys = deriveKeys(ephemeral, peerEphemeralI, encapsulation.sharedSecret, helloI, helloR)
        try {
            // Sealing before either write means a sealing failure sends nothing. The hello and the
            // auth frame then go out back to back, so the initiator can read both without another
            // round trip.
            val authFrame = sealAuth(identity, myName, keys.responderHandshakeKey, keys.transcript, ROLE_RESPONDER)
            Framing.writeFrame(output, helloR)
            Framing.writeFrame(output, authFrame)

            // The initiator's frame is opened with the initiator handshake key and role, so a
            // frame sealed for the responder role fails here.
            val peer = openAuth(Framing.readFrame(input, MAX_AUTH_FRAME),
                keys.initiatorHandshakeKey, keys.transcript, ROLE_INITIATOR)
            if (peer.publicKey.contentEquals(identity.publicKey)) {
                throw HandshakeException("You connected to yourself.")
            }

            return HandshakeResult(
                peerPublicKey = peer.publicKey,
                peerName = peer.name,
                send = CipherState(keys.responderChainKey, DIRECTION_RESPONDER_TO_INITIATOR),
                receive = CipherState(keys.initiatorChainKey, DIRECTION_INITIATOR_TO_RESPONDER),
                transcript = keys.transcript,
            )
        } finally {
            keys.wipe()
        }
    }

    /**
     * Layout: bytes 0-3 hold the magic, 4 the version and 5 the role. Bytes 6-70 hold the
     * uncompressed P-256 point, followed by the ML-KEM bytes and then 32 random bytes. Both hellos
     * feed the transcript hash, so the random tail makes transcripts differ between sessions.
     */
    private fun buildHello(role: Byte, ephemeral: KeyPair, kem: ByteArray): ByteArray {
        val message = ByteArray(HELLO_HEADER_LENGTH + P256.PUBLIC_KEY_LENGTH + kem.size + RANDOM_LENGTH)
        MAGIC.copyInto(message, 0)
        message[4] = PROTOCOL_VERSION
        message[5] = role
        P256.encode(ephemeral.public as ECPublicKey).copyInto(message, HELLO_HEADER_LENGTH)
        kem.copyInto(message, HELLO_HEADER_LENGTH + P256.PUBLIC_KEY_LENGTH)
        val nonce = ByteArray(RANDOM_LENGTH).also { random.nextBytes(it) }
        nonce.copyInto(message, message.size - RANDOM_LENGTH)
        return message
    }

    /**
     * Returns the 65-byte ephemeral point and the ML-KEM bytes. The role sets the expected ML-KEM
     * length, so an initiator hello must be exactly 1287 bytes and a responder hello exactly 1191.
     */
    private fun parseHello(hello: ByteArray, expectedRole: Byte): Pair<ByteArray, ByteArray> {
        // The size check guards the magic slice and the version and role reads below.
        if (hello.size < HELLO_HEADER_LENGTH || !hello.copyOfRange(0, 4).contentEquals(MAGIC)) {
            throw HandshakeException("The other side isn't speaking the Banko Chat protocol.")
        }
        if (hello[4] != PROTOCOL_VERSION) {
            throw HandshakeException("Unsupported protocol version ${hello[4]}.")
        }
        if (hello[5] != expectedRole) {
            throw HandshakeException("Unexpected handshake role.")
        }
        val kemLength = if (expectedRole == ROLE_INITIATOR) MLKem768.ENCAPSULATION_KEY_LENGTH
            else MLKem768.CIPHERTEXT_LENGTH
        if (hello.size != HELLO_HEADER_LENGTH + P256.PUBLIC_KEY_LENGTH + kemLength + RANDOM_LENGTH) {
            throw HandshakeException("Malformed handshake message.")
        }
        val ephemeralEncoded = hello.copyOfRange(HELLO_HEADER_LENGTH, HELLO_HEADER_LENGTH + P256.PUBLIC_KEY_LENGTH)
        if (!P256.isValidPublicKey(ephemeralEncoded)) {
            throw HandshakeException("Invalid ephemeral key.")
        }
        // Only the initiator's ML-KEM encapsulation key is validated; the
        // responder's ciphertext is passed to decapsulation as received.
        val kemBytes = hello.copyOfRange(HELLO_HEADER_LENGTH + P256.PUBLIC_KEY_LENGTH,
            HELLO_HEADER_LENGTH + P256.PUBLIC_KEY_LENGTH + kemLength)
        if (expectedRole == ROLE_INITIATOR && !MLKem768.isValidEncapsulationKey(kemBytes)) {
            throw HandshakeException("Invalid ML-KEM key.")
        }
        return ephemeralEncoded to kemBytes
    }

    private fun deriveKeys(
        ephemeral: KeyPair,
        peerEphemeral: ByteArray,
        kemSecret: ByteArray,
        helloI: ByteArray,
        helloR: ByteArray,
    ): SessionKeys {
        var ecdhSecret: ByteArray? = null
        try {
            // The secret is held in a nullable var so the finally can zero it even when
            // deriveSessionKeys throws.
            ecdhSecret = KeyAgreement.getInstance("ECDH").run {
                init(ephemeral.private)
                doPhase(P256.toPublicKey(peerEphemeral), true)
                generateSecret()
            }
            return deriveSessionKeys(ecdhSecret, kemSecret, helloI, helloR)
        } finally {
            ecdhSecret?.fill(0)
            // The caller's kemSecret array is zeroed here as well.
            kemSecret.fill(0)
        }
    }

    /**
     * Combines the ECDH and ML-KEM-768 shared secrets, salted with the
     * transcript hash, into the per-session handshake and chain keys.
     */
    internal fun deriveSessionKeys(
        ecdhSecret: ByteArray,
        kemSecret: ByteArray,
        helloI: ByteArray,
        helloR: ByteArray,
    ): SessionKeys {
        // Transcript = SHA-256(label || helloI || helloR). It salts the extract step, is the AAD
        // of both auth frames, and is part of what each side signs.
        val transcript = MessageDigest.getInstance("SHA-256").run {
            update(TRANSCRIPT_LABEL); update(helloI); update(helloR); digest()
        }
        // The ECDH secret comes first and the ML-KEM secret second; both sides must concatenate in
        // this order to derive the same keys.
        val concatenated = ecdhSecret + kemSecret
        val prk = Hkdf.extract(concatenated, transcript)
        // 128 bytes are four HMAC-SHA-256 blocks, which SessionKeys splits into four 32-byte keys.
        val okm = Hkdf.expand(prk, 128, KEYS_LABEL)
        concatenated.fill(0)
        prk.fill(0)
        return SessionKeys(okm, transcript)
    }

    /**
     * The label comes first, then the role byte, the 32-byte transcript, the 65-byte identity key
     * and the name bytes. The name needs no length prefix here because it is last.
     */
    private fun signedData(role: Byte, transcript: ByteArray, identityKey: ByteArray, name: ByteArray): ByteArray =
        AUTH_LABEL + byteArrayOf(role) + transcript + identityKey + name

    private fun sealAuth(identity: Identity, myName: String, key: ByteArray, transcript: ByteArray, role: Byte): ByteArray {
        val nameBytes = encodeName(myName)
        val signature = identity.sign(signedData(role, transcript, identity.publicKey, nameBytes))
        // Plaintext is key(65) || name length(1) || name || signature(64). A 5-byte name gives 135
        // bytes, and GCM's 16-byte tag makes a 151-byte frame.
        val plaintext = identity.publicKey + byteArrayOf(nameBytes.size.toByte()) + nameBytes + signature

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, ByteArray(12)))
        // With the transcript as AAD, the frame fails to open under any other handshake's
        // transcript.
        cipher.updateAAD(transcript)
        return cipher.doFinal(plaintext)
    }

    private fun openAuth(frame: ByteArray, key: ByteArray, transcript: ByteArray, role: Byte): Peer {
        // The smallest valid frame is a tag, a zero-length name, a key and a signature: 16 + 1 +
        // 65 + 64 = 146 bytes.
        if (frame.size < 16 + 1 + P256.PUBLIC_KEY_LENGTH + SIGNATURE_LENGTH) {
            throw HandshakeException("Handshake message too short.")
        }

        val plaintext = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, ByteArray(12)))
            cipher.updateAAD(transcript)
            cipher.doFinal(frame)
        } catch (e: GeneralSecurityException) {
            throw HandshakeException(
                "Handshake could not be authenticated — the connection may have been tampered with.", e)
        }

        val keyEnd = P256.PUBLIC_KEY_LENGTH
        // The byte is read unsigned, so a length byte of 0xC8 is 200 and fails the MAX_NAME_BYTES
        // check instead of going negative.
        val nameLength = plaintext[keyEnd].toInt() and 0xFF
        if (nameLength > MAX_NAME_BYTES
            || plaintext.size != keyEnd + 1 + nameLength + SIGNATURE_LENGTH) {
            throw HandshakeException("Malformed handshake message.")
        }

        val keyBytes = plaintext.copyOfRange(0, keyEnd)
        val nameBytes = plaintext.copyOfRange(keyEnd + 1, keyEnd + 1 + nameLength)
        val signature = plaintext.copyOfRange(keyEnd + 1 + nameLength, plaintext.size)

        // The identity key is checked as a curve point before signature verification uses it.
        if (!P256.isValidPublicKey(keyBytes)) {
            throw HandshakeException("Invalid identity key.")
        }
        if (!Identity.verify(keyBytes, signedData(role, transcript, keyBytes, nameBytes), signature)) {
            throw HandshakeException(
                "The other side's signature is invalid — the connection may have been tampered with.")
        }

        // The name is decoded only after the signature passes. Undecodable bytes become an empty
        // string, and a null from sanitize falls back to Unnamed.
        val name = try {
            // REPORT, not REPLACE: a malformed display name is dropped instead of patched.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(nameBytes))
                .toString()
        } catch (e: CharacterCodingException) {
            ""
        }
        return Peer(keyBytes, DisplayNames.sanitize(name) ?: "Unnamed")
    }

    /**
     * Sanitizes the name and drops trailing code points until its UTF-8
     * form fits in [MAX_NAME_BYTES], so no surrogate pair is cut in half.
     */
    private fun encodeName(name: String): ByteArray {
        // Sanitizing comes before truncation, so the byte limit applies to the sanitized text.
        var sanitized = DisplayNames.sanitize(name) ?: "Unnamed"
        var bytes = sanitized.toByteArray(Charsets.UTF_8)
        while (bytes.size > MAX_NAME_BYTES) {
            // This is the index where the final code point starts; for example, a 121-byte name
            // ending in a 4-byte emoji drops to 117 bytes in one pass.
            val lastNonSurrogate = sanitized.offsetByCodePoints(sanitized.length, -1)
            sanitized = sanitized.substring(0, lastNonSurrogate)
            bytes = sanitized.toByteArray(Charsets.UTF_8)
        }
        return bytes
    }

    private class Peer(val publicKey: ByteArray, val name: String)

    /** Session keys derived from the handshake. Wipe these once the ciphers are built. */
    class SessionKeys internal constructor(private val okm: ByteArray, val transcript: ByteArray) {
        /**
         * These are copies, not views of okm, so wipe must zero each of them as well as okm.
         */
        val initiatorHandshakeKey = okm.copyOfRange(0, 32)
        val responderHandshakeKey = okm.copyOfRange(32, 64)
        val initiatorChainKey = okm.copyOfRange(64, 96)
        val responderChainKey = okm.copyOfRange(96, 128)

        fun wipe() {
            okm.fill(0); initiatorHandshakeKey.fill(0); responderHandshakeKey.fill(0)
            initiatorChainKey.fill(0); responderChainKey.fill(0)
        }
    }
}
