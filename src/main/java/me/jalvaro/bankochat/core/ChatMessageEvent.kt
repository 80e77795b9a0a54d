/*
 * Holds one chat message from a peer, with its send and receive times.
 */
package me.jalvaro.bankochat.core

class ChatMessageEvent(
    val fingerprint: String,
    val messageId: String,
    val text: String,
    val sentAt: Long,
    val receivedAt: Long,
)
