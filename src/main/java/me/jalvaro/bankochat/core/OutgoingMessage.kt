/*
 * Holds one message's text, id and creation time, and the peer it addresses.
 */
package me.jalvaro.bankochat.core

class OutgoingMessage(
    val peerFingerprint: String,
    val id: String,
    val text: String,
    val createdAt: Long,
)
