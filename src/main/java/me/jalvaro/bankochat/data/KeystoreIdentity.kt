/*
 * Wraps a P-256 signing key pair stored in the Android Keystore under one fixed alias as an
 * Identity. load returns the stored pair, or null if either the private key or its certificate is
 * missing. create replaces any existing entry with a fresh pair, and delete removes it. The public
 * key is encoded once when the object is built, and signing hands the private key handle to
 * signWith.
 */
package me.jalvaro.bankochat.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import me.jalvaro.bankochat.core.crypto.Identity
import me.jalvaro.bankochat.core.crypto.P256

/**
 * The long-term identity key, generated with Android Keystore and **non-extractable** — the
 * raw key bytes can never be read out of secure storage, only used to sign.
 */
class KeystoreIdentity private constructor(
    private val privateKey: PrivateKey,
    ecPublicKey: ECPublicKey,
) : Identity() {
    override val publicKey: ByteArray = P256.encode(ecPublicKey)
    override fun sign(data: ByteArray): ByteArray = signWith(privateKey, data)

    companion object {
        private const val ALIAS = "banko.identity"

        fun load(): KeystoreIdentity? {
            val ks = keyStore()
            // The key is read with a null password, and the as? cast turns a missing or
            // non-private-key entry into null instead of throwing.
            val priv = ks.getKey(ALIAS, null) as? PrivateKey ?: return null
            val pub = ks.getCertificate(ALIAS)?.publicKey as? ECPublicKey ?: return null
            return KeystoreIdentity(priv, pub)
        }

        fun create(): KeystoreIdentity {
            // Clears any previous entry first, so the alias holds only the newly generated pair
            // and the old identity is gone for good.
            delete()
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            kpg.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
            val kp = kpg.generateKeyPair()
            return KeystoreIdentity(kp.private, kp.public as ECPublicKey)
        }

        fun delete() {
            val ks = keyStore()
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
        }

        // The AndroidKeyStore instance must be loaded, here with null parameters, before any alias
        // can be queried.
        internal fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }
}
