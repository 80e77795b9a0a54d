package me.jalvaro.bankochat.core.crypto

/** A failed or malformed handshake, or a peer that can't authenticate. */
open class HandshakeException(message: String, cause: Throwable? = null) : Exception(message, cause)
