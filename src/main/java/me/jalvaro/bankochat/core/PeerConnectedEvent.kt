/*
 * Describes an opened peer session: its key, name and which side started it.
 */
package me.jalvaro.bankochat.core

class PeerConnectedEvent(
    val fingerprint: String,
    val name: String,
    val publicKey: ByteArray,
    val isInitiator: Boolean,
)
