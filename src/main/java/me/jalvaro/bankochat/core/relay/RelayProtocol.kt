package me.jalvaro.bankochat.core.relay

/**
 * Wire format of the Banko relay.
 */
object RelayProtocol {
    /** Preamble byte of a control connection. */
    const val CONTROL_PREAMBLE: Byte = 0x43 // 'C'

    /** Preamble byte of a data connection. */
    const val DATA_PREAMBLE: Byte = 0x44 // 'D'

    /** A token is 32 bytes, written as 64 hex characters. */
    const val TOKEN_LENGTH = 32

    object Types {
        const val OK = ""
        const val ERROR = "error"

        const val CLAIM = "claim"
        const val WELCOME = "welcome"
        const val RELEASE = "release"

        const val WATCH = "watch"
        const val PRESENCE = "presence"
        const val LOOKUP = "lookup"
        const val USER = "user"

        const val CALL = "call"
        const val INCOMING = "incoming"
    }

    object Errors {
        const val BAD_REQUEST = "bad-request"
        const val TAKEN = "taken"
        const val INVALID = "invalid"
        const val OFFLINE = "offline"
        const val NOT_FOUND = "not-found"
        const val UNAVAILABLE = "unavailable"
        const val LIMIT = "limit"
    }

    fun isToken(value: String?): Boolean =
        value != null && value.length == TOKEN_LENGTH * 2 &&
            value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}
