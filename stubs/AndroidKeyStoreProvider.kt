/*
 * STAND-IN for Android's "AndroidKeyStore" JCA provider, which only exists on a device. It is
 * registered through stubs/java.security (see README) and keeps its keys in memory for the life
 * of the process: EC key pairs and AES keys generated from a KeyGenParameterSpec under its
 * keystore alias, looked up, listed and deleted by that alias. The keys themselves come from the
 * JDK's own providers, so they sign and encrypt for real. KeyGenParameterSpec is read by
 * reflection because the app's copy of that class lives in Robolectric's sandbox.
 */
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for Android's key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** A certificate that only carries the public key, as KeystoreIdentity reads it. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString(): String = "PublicKeyCertificate($key)"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            when (val entry = entries[alias]) {
                is KeyPair -> entry.private
                else -> entry as? SecretKey
            }
        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Every entry gives a null creation date here, unlike Android's key store, which records
         * when each key was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: Any? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Pass a KeyGenParameterSpec.")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized." }
            val generator = KeyPairGenerator.getInstance("EC")
            // Only the curve is taken from the spec; its purposes and digests put no limit on the
            // JDK key, unlike Android's key store, which restricts each key to what its spec
            // allows.
            generator.initialize(read(spec, "getAlgorithmParameterSpec") as AlgorithmParameterSpec)
            return generator.generateKeyPair().also { entries[read(spec, "getKeystoreAlias") as String] = it }
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: Any? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("Pass a KeyGenParameterSpec.")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Pass a KeyGenParameterSpec.")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized." }
            val generator = KeyGenerator.getInstance("AES")
            // Only the key size and alias are read, so block modes, paddings and purposes in the
            // spec place no limit on the key, as they would in Android's key store.
            generator.init(read(spec, "getKeySize") as Int)
            return generator.generateKey().also { entries[read(spec, "getKeystoreAlias") as String] = it }
        }
    }

    private companion object {
        /** Alias to a KeyPair or a SecretKey. */
        val entries = ConcurrentHashMap<String, Any>()

        fun read(spec: Any, getter: String): Any? = spec.javaClass.getMethod(getter).invoke(spec)
    }
}
