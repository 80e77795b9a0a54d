/*
 * Derives keys with HMAC-SHA-256. The extract step keys the MAC with the salt and runs it over the
 * input material. The expand step chains blocks T(i) = HMAC(prk, T(i-1) || info || i) until length
 * bytes are filled, truncating the last block.
 */
package me.jalvaro.bankochat.core.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HKDF-SHA-256 (RFC 5869). */
internal object Hkdf {
    private const val ALGORITHM = "HmacSHA256"

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance(ALGORITHM).run {
            init(SecretKeySpec(key, ALGORITHM))
            doFinal(data)
        }

    fun extract(ikm: ByteArray, salt: ByteArray): ByteArray = hmac(salt, ikm)

    fun expand(prk: ByteArray, length: Int, info: ByteArray): ByteArray {
        val mac = Mac.getInstance(ALGORITHM).apply { init(SecretKeySpec(prk, ALGORITHM)) }
        val output = ByteArray(length)
        var previous = ByteArray(0)
        var generated = 0
        var counter = 1
        while (generated < length) {
            mac.update(previous)
            mac.update(info)
            // The counter starts at 1 and is written as one byte; a 128-byte request needs
            // counters 1 through 4.
            mac.update(counter.toByte())
            val block = mac.doFinal()
            // The previous block has already been fed to the MAC, so it is zeroed before being
            // replaced.
            previous.fill(0)
            val take = minOf(block.size, length - generated)
            block.copyInto(output, generated, 0, take)
            generated += take
            counter++
            previous = block
        }
        // The trailing block holds bytes of the OKM; zero it before GC.
        previous.fill(0)
        return output
    }
}
