package me.jalvaro.bankochat.core.crypto

/**
 * Thrown when an expected peer fingerprint does not match the signed identity.
 *
 * This error is deliberately key-minimal: it carries only the peer's actual
 * fingerprint and a fixed user-facing message, not signatures, private material,
 * or locally stored identities.
 */
class PeerIdentityMismatchException(
    val actualFingerprint: String,
) : HandshakeException(
    "The other side's key doesn't match the one you expected. Someone may be " +
        "intercepting the connection, so it was refused.",
)
