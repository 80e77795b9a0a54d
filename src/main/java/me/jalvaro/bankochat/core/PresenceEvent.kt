/*
 * Pairs a fingerprint string with an online flag as one immutable value.
 */
package me.jalvaro.bankochat.core

class PresenceEvent(val fingerprint: String, val online: Boolean)
