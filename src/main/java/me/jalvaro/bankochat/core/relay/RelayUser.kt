package me.jalvaro.bankochat.core.relay

class RelayUser(
    val username: String,
    val fingerprint: String,
    val publicKey: ByteArray,
    val online: Boolean,
)
