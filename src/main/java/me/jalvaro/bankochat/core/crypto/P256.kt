/*
 * Converts P-256 public keys between JCA ECPublicKey objects and 65-byte uncompressed bytes, and
 * checks untrusted bytes against the curve before JCA sees them. toPublicKey runs
 * isValidPublicKey, then builds the key with curve parameters read lazily from one generated key
 * pair. encode writes each coordinate through writeCoordinate so that it fills exactly 32 bytes.
 */
package me.jalvaro.bankochat.core.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.GeneralSecurityException
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/**
 * P-256-specific public-key codec and validation.
 *
 * The public key is the 65-byte SEC 1 uncompressed form:
 * ```
 * 0x04 || X (32 bytes, big-endian) || Y (32 bytes, big-endian)
 * ```
 */
object P256 {

    /** Length of the P-256 SEC 1 uncompressed public key. */
    const val PUBLIC_KEY_LENGTH: Int = 65

    private const val COORDINATE_LENGTH: Int = 32

    /**
     * PRIME is the modulus and B the constant term in the curve check y^2 = x^3 - 3x + B that
     * isValidPublicKey applies.
     */
    private val PRIME = BigInteger(
        "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff",
        16,
    )
    private val B = BigInteger(
        "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b",
        16,
    )
    private val TWO = BigInteger.valueOf(2)
    private val THREE = BigInteger.valueOf(3)

    /** secp256r1 parameters, taken from a freshly generated key pair on first use. */
    val parameters: ECParameterSpec by lazy {
        (generateKeyPair().public as ECPublicKey).params
    }

    fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1"))
            generateKeyPair()
        }

    /** Encode [key] as SEC 1 uncompressed bytes. */
    fun encode(key: ECPublicKey): ByteArray = ByteArray(PUBLIC_KEY_LENGTH).also { output ->
        output[0] = 0x04
        writeCoordinate(key.w.affineX, output, 1)
        writeCoordinate(key.w.affineY, output, 1 + COORDINATE_LENGTH)
    }

    /**
     * Validate an untrusted point before passing it to JCA. This performs the
     * affine-coordinate, range, and P-256 curve-equation checks.
     */
    fun isValidPublicKey(encoded: ByteArray): Boolean {
        if (encoded.size != PUBLIC_KEY_LENGTH || encoded[0] != 0x04.toByte()) return false
        val x = BigInteger(1, encoded.copyOfRange(1, 1 + COORDINATE_LENGTH))
        val y = BigInteger(1, encoded.copyOfRange(1 + COORDINATE_LENGTH, PUBLIC_KEY_LENGTH))
        // Coordinates at or above PRIME are refused, so a point has one encoding and cannot wrap
        // around the modulus.
        if (x >= PRIME || y >= PRIME) return false
        val left = y.modPow(TWO, PRIME)
        // Computes x^3 - 3x + B mod PRIME; with left holding y^2 mod PRIME, equality means the
        // point lies on the curve.
        val right = x.modPow(THREE, PRIME).subtract(THREE.multiply(x)).add(B).mod(PRIME)
        return left == right
    }

    /** Decode [encoded] into a JCA key, throwing if it fails [isValidPublicKey]. */
    fun toPublicKey(encoded: ByteArray): ECPublicKey {
        if (!isValidPublicKey(encoded)) {
            throw GeneralSecurityException("Invalid P-256 public key.")
        }
        val point = ECPoint(
            BigInteger(1, encoded.copyOfRange(1, 1 + COORDINATE_LENGTH)),
            BigInteger(1, encoded.copyOfRange(1 + COORDINATE_LENGTH, PUBLIC_KEY_LENGTH)),
        )
        return KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(point, parameters)) as ECPublicKey
    }

    private fun writeCoordinate(value: BigInteger, target: ByteArray, offset: Int) {
        // toByteArray gives minimal two's-complement bytes. A coordinate with its top bit set
        // comes out as 33 bytes led by a 0x00 sign byte, and a small one can be shorter than 32.
        val bytes = value.toByteArray()
        var sourceOffset = 0
        // Drops leading zero bytes until 32 remain; a nonzero byte still in excess means the value
        // is too large and throws.
        while (bytes.size - sourceOffset > COORDINATE_LENGTH) {
            if (bytes[sourceOffset] != 0.toByte()) {
                throw GeneralSecurityException("Unexpected P-256 point size.")
            }
            sourceOffset++
        }
        val length = bytes.size - sourceOffset
        // Right-aligns the value into the 32-byte slot, leaving the array's zero bytes as left
        // padding; a coordinate of 1 lands at offset + 31.
        bytes.copyInto(
            target,
            destinationOffset = offset + COORDINATE_LENGTH - length,
            startIndex = sourceOffset,
            endIndex = bytes.size,
        )
    }
}
