/*
 * Names the peer whose session ended and the reason given.
 */
package me.jalvaro.bankochat.core

class PeerDisconnectedEvent(val fingerprint: String, val reason: String)
