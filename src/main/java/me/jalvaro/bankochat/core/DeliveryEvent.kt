/*
 * Reports that one message to one peer reached a new state.
 */
package me.jalvaro.bankochat.core

class DeliveryEvent(val fingerprint: String, val messageId: String, val state: DeliveryState)
