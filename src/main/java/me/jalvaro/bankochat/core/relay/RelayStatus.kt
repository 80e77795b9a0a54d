package me.jalvaro.bankochat.core.relay

/**
 * The app's connection to its relay.
 */
enum class RelayStatus { OFFLINE, CONNECTING, ONLINE }
