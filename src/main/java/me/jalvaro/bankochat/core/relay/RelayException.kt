package me.jalvaro.bankochat.core.relay

/** The relay refused a request or can't be reached; [code] is one of [RelayProtocol.Errors]. */
class RelayException(val code: String, message: String) : Exception(message)
