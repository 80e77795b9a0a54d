package me.jalvaro.bankochat.core

/** Timing settings for a [ChatNode]. */
class ChatNodeOptions(
    val clock: Clock = Clock.MONOTONIC,
    /** How long a peer handshake may take before the attempt fails. */
    val handshakeTimeoutMs: Long = 15_000,
    /** How often peers with queued messages are dialed again. */
    val retryIntervalMs: Long = 30_000,
)
