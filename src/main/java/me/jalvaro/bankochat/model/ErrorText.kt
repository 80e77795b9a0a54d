/*
 * Turns any Throwable into a user-facing sentence. Relay, handshake and timeout errors use their
 * own message with a fixed fallback. A peer identity mismatch always gives the same warning, and
 * anything else falls back to its class's simple name.
 */
package me.jalvaro.bankochat.model

import java.util.concurrent.TimeoutException
import me.jalvaro.bankochat.core.crypto.HandshakeException
import me.jalvaro.bankochat.core.crypto.PeerIdentityMismatchException
import me.jalvaro.bankochat.core.relay.RelayException

object ErrorText {
    fun describe(error: Throwable): String {
        return when (error) {
            is RelayException -> error.message
                ?: "The relay refused that."

            is PeerIdentityMismatchException -> {
                "Refused: the key on the other end isn't the one you added. Someone may be impersonating them."
            }

            is HandshakeException -> error.message
                ?: "The secure handshake failed."

            is TimeoutException -> error.message
                ?: "No answer."

            else -> error.message ?: error::class.java.simpleName
        }
    }
}
