/*
 * Hashes a label and two public keys with SHA-512, in an order fixed by their bytes, and turns the
 * digest into twelve five-digit decimal groups for comparing on both devices.
 */
package me.jalvaro.bankochat.core.crypto

import java.security.MessageDigest

/**
 * Short out-of-band comparison value for two identity keys.
 *
 * The value authenticates the already exchanged identity keys, independent of
 * transport addresses.
 */
object SafetyNumber {

    private val LABEL = "BankoChat safety number v1".toByteArray(Charsets.US_ASCII)

    /** Compute twelve five-digit groups from two canonical P-256 public keys. */
    fun computeGroups(publicKeyA: ByteArray, publicKeyB: ByteArray): List<String> {
        // Sorting the keys makes both devices hash them in the same order, so swapping the
        // arguments leaves the result unchanged.
        val firstIsA = compareUnsigned(publicKeyA, publicKeyB) <= 0
        val first = if (firstIsA) publicKeyA else publicKeyB
        val second = if (firstIsA) publicKeyB else publicKeyA
        val digest = MessageDigest.getInstance("SHA-512").run {
            update(LABEL)
            update(first)
            update(second)
            digest()
        }
        // Each group reads five digest bytes big-endian and keeps the value mod 100000, using
        // bytes 0 to 59 of the 64; for example, 00 00 00 01 00 gives 256, printed as 00256.
        return List(12) { group ->
            var value = 0L
            repeat(5) { byte ->
                value = (value shl 8) or (digest[group * 5 + byte].toLong() and 0xFF)
            }
            (value % 100000L).toString().padStart(5, '0')
        }
    }

    /** Space-separated comparison string for both devices. */
    fun compute(publicKeyA: ByteArray, publicKeyB: ByteArray): String =
        computeGroups(publicKeyA, publicKeyB).joinToString(" ")

    /**
     * Compares bytes as unsigned, so 0x80 ranks above 0x7f; when one array is a prefix of the
     * other, the shorter one comes first.
     */
    private fun compareUnsigned(first: ByteArray, second: ByteArray): Int {
        repeat(minOf(first.size, second.size)) { index ->
            val difference = (first[index].toInt() and 0xFF) - (second[index].toInt() and 0xFF)
            if (difference != 0) return difference
        }
        return first.size - second.size
    }
}
