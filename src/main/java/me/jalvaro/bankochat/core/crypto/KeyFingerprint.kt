/*
 * Derives identity formats from a public key. The full fingerprint is its SHA-256 digest, which
 * can be rendered as lowercase hex, checked for canonical hex form, grouped for display, or cut
 * down to a short id taken from the first five digest bytes.
 */
package me.jalvaro.bankochat.core.crypto

import java.security.MessageDigest

import me.jalvaro.bankochat.core.Hex

/**
 * Stable key-identity formats derived from canonical P-256 public-key bytes.
 *
 * The full fingerprint is the exact SHA-256 of the public key. The short Id is
 * NOT a cryptographic authenticator; security decisions must compare keys by
 * their full canonical bytes/fingerprint.
 */
object KeyFingerprint {

    /** Full fingerprint length in bytes. */
    const val LENGTH: Int = 32

    /** Compute the exact SHA-256 fingerprint of canonical public-key bytes. */
    fun compute(publicKey: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(publicKey)

    /** Lowercase hex form of [compute]. */
    fun computeHex(publicKey: ByteArray): String = Hex.encode(compute(publicKey))

    /** True if [value] is a canonical lowercase 32-byte SHA-256 hex string. */
    fun isHex(value: String?): Boolean =
        value != null &&
            value.length == LENGTH * 2 &&
            value.all { character -> character in '0'..'9' || character in 'a'..'f' }

    /**
     * Short contact-Id display, for example `KLMN-OPQR`. This is a collision-
     * reduced display token and must not be used as a trust decision.
     */
    fun toShortId(fingerprint: ByteArray): String {
        // Only the first five fingerprint bytes are encoded, so distinct keys can share a short
        // id.
        val encoded = Base32.encode(fingerprint, 0, 5)
        // A hyphen goes after the fourth encoded character, and every remaining character forms
        // the second half.
        return encoded.substring(0, 4) + "-" + encoded.substring(4)
    }

    /** Convenience for callers holding a full-fingerprint hex string. */
    fun shortIdFromHex(fingerprintHex: String): String =
        toShortId(Hex.decode(fingerprintHex))

    /** Human-readable grouping, e.g. `abcd ef01 2345 6789 ...`. */
    fun formatHex(fingerprintHex: String): String =
        fingerprintHex.chunked(4).joinToString(" ")
}
