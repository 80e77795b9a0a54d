/*
 * Encrypts or decrypts one direction's messages with AES-GCM, deriving a fresh message key from a
 * 32-byte chain key by HMAC for each message and then replacing the chain key. encrypt and decrypt
 * share transform and one counter, so both ends must handle frames in the same order. A failed tag
 * check throws before the key or counter changes, and dispose zeroes the key so any later call
 * fails.
 */
package me.jalvaro.bankochat.core.crypto

import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import me.jalvaro.bankochat.core.Bytes

/**
 * Symmetric ratchet that encrypts and decrypts the messages of one direction.
 *
 * The 32-byte chain key is advanced with HMAC after every message, and the
 * used message and chain keys are wiped.
 */
class CipherState(chainKey: ByteArray, private val direction: Byte) {

    companion object {
        const val TAG_SIZE = 16
        private val MESSAGE_KEY_LABEL = byteArrayOf(0x01)
        private val CHAIN_KEY_LABEL = byteArrayOf(0x02)
    }

    /**
     * Copied so this state owns its key; dispose zeroes this copy, not the caller's array.
     */
    private val chainKey = chainKey.copyOf()
    private var counter = 0L
    private var disposed = false

    init {
        require(chainKey.size == 32) { "Chain key must be 32 bytes." }
    }

    @Synchronized
    @Throws(GeneralSecurityException::class)
    fun encrypt(plaintext: ByteArray): ByteArray = transform(Cipher.ENCRYPT_MODE, plaintext)

    @Synchronized
    @Throws(GeneralSecurityException::class)
    fun decrypt(frame: ByteArray): ByteArray {
        // Frames shorter than the 16-byte tag are rejected with the same exception type as a
        // failed tag.
        if (frame.size < TAG_SIZE) throw AEADBadTagException("Frame too short.")
        return transform(Cipher.DECRYPT_MODE, frame)
    }

    @Synchronized
    fun dispose() {
        disposed = true
        chainKey.fill(0)
    }

    @Throws(GeneralSecurityException::class)
    private fun transform(mode: Int, input: ByteArray): ByteArray {
        check(!disposed) { "The connection is closed." }
        if (counter == -1L) throw GeneralSecurityException("Session exhausted.")

        val messageKey = Hkdf.hmac(chainKey, MESSAGE_KEY_LABEL)
        val nextChainKey = Hkdf.hmac(chainKey, CHAIN_KEY_LABEL)
        try {
            // The first four nonce bytes stay zero and the counter is written from offset 4.
            val iv = ByteArray(12)
            Bytes.writeLong(iv, 4, counter)

            // Associated data: magic, version, direction and counter.
            val aad = ByteArray(14)
            Handshake.MAGIC.copyInto(aad)
            aad[4] = Handshake.PROTOCOL_VERSION
            aad[5] = direction
            Bytes.writeLong(aad, 6, counter)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(mode, SecretKeySpec(messageKey, "AES"), GCMParameterSpec(128, iv))
            cipher.updateAAD(aad)
            val output = cipher.doFinal(input)

            // The chain only advances after doFinal succeeds.
            nextChainKey.copyInto(chainKey)
            counter += 1
            return output
        } finally {
            // Derived keys are wiped whether the cipher succeeded or threw.
            messageKey.fill(0)
            nextChainKey.fill(0)
        }
    }
}
