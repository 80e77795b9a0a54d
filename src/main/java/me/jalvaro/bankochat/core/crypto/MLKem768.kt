/*
 * Wraps Bouncy Castle ML-KEM-768. generateKeyPair returns a DecapsulationKey that keeps the
 * private key and exposes the encoded encapsulation key to send to a peer. The peer's encapsulate
 * returns a ciphertext and a shared secret, and decapsulate on the holder's side recovers the
 * secret from that ciphertext. Incoming keys and ciphertexts are length-checked before they reach
 * the library, and one SecureRandom serves both key generation and encapsulation.
 */
package me.jalvaro.bankochat.core.crypto

import java.security.GeneralSecurityException
import java.security.SecureRandom

import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator
import org.bouncycastle.crypto.kems.MLKEMExtractor
import org.bouncycastle.crypto.kems.MLKEMGenerator
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters

/**
 * ML-KEM-768 using Bouncy Castle's FIPS 203 implementation.
 *
 * A [DecapsulationKey] retains its private key until [DecapsulationKey.destroy].
 */
object MLKem768 {

    /**
     * Byte sizes fixed by the ML-KEM-768 parameter set; inputs of any other length are rejected
     * before Bouncy Castle sees them.
     */
    const val ENCAPSULATION_KEY_LENGTH: Int = 1184
    const val CIPHERTEXT_LENGTH: Int = 1088
    const val SHARED_SECRET_LENGTH: Int = 32

    private val PARAMETERS = MLKEMParameters.ml_kem_768
    private val random = SecureRandom()

    class DecapsulationKey internal constructor(
        private val key: MLKEMPrivateKeyParameters,
        val encapsulationKey: ByteArray,
    ) {
        /** Decapsulate [ciphertext]; ML-KEM uses implicit rejection for malformed input. */
        fun decapsulate(ciphertext: ByteArray): ByteArray {
            // Implicit rejection only covers right-sized input, so a wrong length throws instead
            // of yielding an unrelated secret.
            if (ciphertext.size != CIPHERTEXT_LENGTH) {
                throw GeneralSecurityException("Invalid ML-KEM-768 ciphertext.")
            }
            return MLKEMExtractor(key).extractSecret(ciphertext)
        }

        // Releases the private key through Bouncy Castle; call it once this key will decapsulate
        // no more ciphertexts.
        fun destroy() = key.destroy()
    }

    class Encapsulation(
        val ciphertext: ByteArray,
        val sharedSecret: ByteArray,
    )

    fun generateKeyPair(): DecapsulationKey {
        val generator = MLKEMKeyPairGenerator()
        generator.init(MLKEMKeyGenerationParameters(random, PARAMETERS))
        val keys = generator.generateKeyPair()
        return DecapsulationKey(
            keys.private as MLKEMPrivateKeyParameters,
            (keys.public as MLKEMPublicKeyParameters).encoded,
        )
    }

    fun isValidEncapsulationKey(encapsulationKey: ByteArray): Boolean =
        toPublicKeyParameters(encapsulationKey) != null

    /**
     * Encapsulate to a caller-supplied key. Throws for malformed keys.
     */
    fun encapsulate(encapsulationKey: ByteArray): Encapsulation {
        val publicKey = toPublicKeyParameters(encapsulationKey)
            ?: throw GeneralSecurityException("Invalid ML-KEM-768 encapsulation key.")
        val generated = MLKEMGenerator(random).generateEncapsulated(publicKey)
        try {
            return Encapsulation(generated.encapsulation, generated.secret)
        } finally {
            generated.destroy()
        }
    }

    /**
     * Shared by isValidEncapsulationKey and encapsulate. A wrong length, or a key the Bouncy
     * Castle constructor rejects with IllegalArgumentException, gives null rather than an
     * exception.
     */
    private fun toPublicKeyParameters(encapsulationKey: ByteArray): MLKEMPublicKeyParameters? {
        if (encapsulationKey.size != ENCAPSULATION_KEY_LENGTH) return null
        return try {
            MLKEMPublicKeyParameters(PARAMETERS, encapsulationKey)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
