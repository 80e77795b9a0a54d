package me.jalvaro.bankochat.core

/** A snapshot of a stored contact, with its public key decoded. */
class ContactInfo(
    val fingerprint: String,
    val publicKey: ByteArray,
    val name: String,
    val username: String?,
    val verified: Boolean,
    val lastSeen: Long,
)
