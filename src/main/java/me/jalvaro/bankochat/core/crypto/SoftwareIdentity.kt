/*
 * Keeps a JCA P-256 private key in memory and signs through Identity.signWith, holding the public
 * key as its 65-byte encoding computed once at construction. Keys are either freshly generated or
 * built from PKCS#8 private bytes plus raw public-key bytes.
 */
package me.jalvaro.bankochat.core.crypto

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Software-backed local long-lived identity.
 *
 * Handshake signing goes through [sign]; the private key is not exposed.
 */
class SoftwareIdentity(
    private val privateKey: PrivateKey,
    publicKey: ECPublicKey,
) : Identity() {

    override val publicKey: ByteArray = P256.encode(publicKey)

    override fun sign(data: ByteArray): ByteArray = signWith(privateKey, data)

    companion object {
        fun generate(): SoftwareIdentity {
            val pair = P256.generateKeyPair()
            return SoftwareIdentity(
                pair.private,
                pair.public as ECPublicKey,
            )
        }

        // The public bytes are decoded by P256.toPublicKey, which throws GeneralSecurityException
        // when they are not a valid curve point.
        fun fromPkcs8(pkcs8: ByteArray, publicKey: ByteArray): SoftwareIdentity {
            val privateKey = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(pkcs8))
            return SoftwareIdentity(
                privateKey,
                P256.toPublicKey(publicKey),
            )
        }
    }
}
