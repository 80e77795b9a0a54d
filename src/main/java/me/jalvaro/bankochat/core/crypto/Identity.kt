/*
 * Models a long-lived P-256 signing identity: subclasses supply the 65-byte public key and a
 * signing method, and the fingerprint, its hex form and the short id are derived lazily from that
 * key through KeyFingerprint and then cached. The companion signs with a JCA private key and
 * verifies against raw public-key bytes. It converts between the fixed 64-byte P-1363 form used
 * here and the DER form that JCA's SHA256withECDSA produces and expects.
 */
package me.jalvaro.bankochat.core.crypto

import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.Signature

import me.jalvaro.bankochat.core.Hex

/**
 * A long-lived P-256 identity allowed to authenticate handshakes.
 */
abstract class Identity {

    /** Canonical 65-byte P-256 public-key bytes. */
    abstract val publicKey: ByteArray

    /** SHA-256 fingerprint of [publicKey]. */
    val fingerprint: ByteArray by lazy { KeyFingerprint.compute(publicKey) }

    /** Lowercase hex fingerprint. */
    val fingerprintHex: String by lazy { Hex.encode(fingerprint) }

    /** Short identifier derived from [fingerprint]. */
    val shortId: String by lazy { KeyFingerprint.toShortId(fingerprint) }

    /** Sign [data], returning a P-1363 ECDSA-P256-SHA256 signature. */
    abstract fun sign(data: ByteArray): ByteArray

    companion object {
        /** Verify a P-1363 ECDSA-P256-SHA256 signature from [publicKey]. */
        fun verify(publicKey: ByteArray, data: ByteArray, signature: ByteArray): Boolean {
            // A wrong signature length or an off-curve key returns false here, before any JCA
            // object is created.
            if (signature.size != 64 || !P256.isValidPublicKey(publicKey)) {
                return false
            }
            // Errors from decoding or verification become false, so callers only branch on the
            // result.
            return try {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(P256.toPublicKey(publicKey))
                    update(data)
                    verify(EcdsaSignatures.p1363ToDer(signature))
                }
            } catch (_: GeneralSecurityException) {
                false
            } catch (_: IllegalArgumentException) {
                false
            }
        }

        fun signWith(privateKey: PrivateKey, data: ByteArray): ByteArray =
            EcdsaSignatures.derToP1363(
                Signature.getInstance("SHA256withECDSA").run {
                    initSign(privateKey)
                    update(data)
                    sign()
                },
            )
    }
}
