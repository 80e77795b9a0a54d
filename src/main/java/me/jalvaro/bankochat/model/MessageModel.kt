/*
 * A single row in the message column, built only through the companion factories. Text and
 * direction are fixed, while delivery state and the last-outgoing flag are Compose state.
 * showHeader is a plain field that the conversation sets when appending.
 */
package me.jalvaro.bankochat.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.jalvaro.bankochat.core.DeliveryState

/** A single message in the conversation. Outgoing messages also carry a delivery state. */
class MessageModel private constructor(
    val id: String?,
    val text: String,
    val timestamp: Long,
    val isOutgoing: Boolean,
    val isSystem: Boolean,
    val sender: String,
    state: DeliveryState,
) {
    /** Unique key for stable item identity. */
    val key: Long = nextKey++

    /** Whether to show the name/time above this message (false when part of a group). */
    var showHeader: Boolean = false

    /** Outgoing delivery state. */
    var state by mutableStateOf(state)
        /**
         * Changed only through updateState.
         */
        private set

    /** Whether this is the most recent of your messages — the only one that shows "delivered". */
    var isLastOutgoing by mutableStateOf(false)

    fun updateState(value: DeliveryState) {
        // "Delivered to the recipient" is the stronger guarantee, so it always wins.
        if (state != DeliveryState.DELIVERED) state = value
    }

    /** The delivery status text — empty for incoming messages. */
    val statusText: String
        get() = if (!isOutgoing) "" else when (state) {
            DeliveryState.QUEUED -> "queued"
            DeliveryState.SENT -> "sent"
            // Earlier delivered messages show nothing; only the newest outgoing one says
            // "delivered".
            DeliveryState.DELIVERED -> if (isLastOutgoing) "delivered" else ""
        }

    companion object {
        /**
         * Increments with each new instance, across all conversations.
         */
        private var nextKey = 0L

        fun incoming(id: String, text: String, at: Long, sender: String) =
            MessageModel(id, text, at, false, false, sender, DeliveryState.DELIVERED)

        fun outgoing(id: String, text: String, at: Long, state: DeliveryState) =
            MessageModel(id, text, at, true, false, "you", state)

        /**
         * System lines take the current wall-clock time, have no id and no sender.
         */
        fun system(text: String) =
            MessageModel(null, text, System.currentTimeMillis(), false, true, "", DeliveryState.DELIVERED)
    }
}
