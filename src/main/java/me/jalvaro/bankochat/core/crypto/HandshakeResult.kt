package me.jalvaro.bankochat.core.crypto

/** The outcome of a successful handshake: an authenticated peer and two cipher states. */
class HandshakeResult(
    /** The verified peer identity key (raw 65-byte uncompressed SEC1 public point). */
    val peerPublicKey: ByteArray,
    /** The peer's self-declared display name. */
    val peerName: String,
    /** Encrypts what I send. */
    val send: CipherState,
    /** Decrypts what the peer sends. */
    val receive: CipherState,
    /** Hash of the handshake transcript. */
    val transcript: ByteArray,
)
