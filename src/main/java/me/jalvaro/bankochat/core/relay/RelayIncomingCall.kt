package me.jalvaro.bankochat.core.relay

class RelayIncomingCall(
    val token: String,
    val fingerprint: String,
    /** The caller's username, or null. */
    val username: String?,
)
