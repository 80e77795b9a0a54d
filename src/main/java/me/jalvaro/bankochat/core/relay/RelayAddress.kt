package me.jalvaro.bankochat.core.relay

import java.util.Locale
import me.jalvaro.bankochat.core.Hex
import me.jalvaro.bankochat.core.crypto.Base32
import me.jalvaro.bankochat.core.crypto.KeyFingerprint
import me.jalvaro.bankochat.core.net.Sockets

/**
 * The relay a device homes to.
 *
 * Two spellings are accepted: a bare `host` or `host:port`, and a
 * `banko-relay://host:port/fingerprint` URI, which is what [toString] prints.
 *
 * The fingerprint is optional. Without it the relay address is only a
 * location.
 */
data class RelayAddress(
    val host: String,
    val port: Int,
    /** Lower-case hex key fingerprint, or null when not pinned. */
    val fingerprintHex: String?,
) {
    override fun toString(): String {
        val where = "${Sockets.formatHost(host)}:$port"
        if (fingerprintHex == null) return where
        val code = Base32.encode(Hex.decode(fingerprintHex)).lowercase(java.util.Locale.ROOT)
        return "$SCHEME$where/$code"
    }

    sealed interface Parsed {
        class Valid(val address: RelayAddress) : Parsed
        class Invalid(val error: String) : Parsed
    }

    companion object {
        /** Where a bare address with no port is assumed to be listening. */
        const val DEFAULT_PORT = 47830

        const val SCHEME = "banko-relay://"

        /** Null for anything that is not a usable relay address. */
        fun parseOrNull(input: String?): RelayAddress? =
            (parse(input) as? Parsed.Valid)?.address

        fun parse(input: String?): Parsed {
            var rest = input?.trim().orEmpty()
            if (rest.isEmpty()) return Parsed.Invalid("Enter the relay's address.")

            var fingerprintHex: String? = null
            if (rest.startsWith(SCHEME, ignoreCase = true)) {
                rest = rest.substring(SCHEME.length)
                val slash = rest.indexOf('/')
                if (slash >= 0) {
                    val fingerprint = rest.substring(slash + 1).trim('/')
                    rest = rest.substring(0, slash)
                    if (fingerprint.isNotEmpty()) {
                        fingerprintHex = parseFingerprint(fingerprint)
                            ?: return Parsed.Invalid(
                                "The key part of this relay address is damaged. " +
                                    "Copy it again from the relay."
                            )
                    }
                }
                // An empty fingerprint after the slash is the same as none.
            }

            val split = splitHostPort(rest)
                ?: return Parsed.Invalid(
                    "That doesn't look like a relay address. " +
                        "Try relay.example.com or banko-relay://203.0.113.7:47830/…."
                )
            return Parsed.Valid(RelayAddress(split.first, split.second, fingerprintHex))
        }

        /** A hex or Base32 fingerprint as lower-case hex; null when it is neither. */
        private fun parseFingerprint(text: String): String? {
            val asHex = text.lowercase()
            if (KeyFingerprint.isHex(asHex)) return asHex
            val bytes = Base32.decode(text) ?: return null
            return if (bytes.size == KeyFingerprint.LENGTH) Hex.encode(bytes) else null
        }

        private fun splitHostPort(text: String): Pair<String, Int>? {
            if (text.isEmpty()) return null
            if (text.any { it.isWhitespace() }) return null

            var host: String
            var portText = ""
            when {
                text.startsWith('[') -> {
                    val end = text.indexOf(']')
                    if (end < 0) return null
                    host = text.substring(1, end)
                    val tail = text.substring(end + 1)
                    if (tail.isNotEmpty()) {
                        if (!tail.startsWith(':')) return null
                        portText = tail.substring(1)
                    }
                }
                // A single colon is host:port. Two or more is a bare IPv6
                // address, which has to pass as a whole.
                text.count { it == ':' } == 1 -> {
                    host = text.substringBefore(':')
                    portText = text.substringAfter(':')
                }
                else -> host = text
            }

            val port = if (portText.isEmpty()) {
                DEFAULT_PORT
            } else {
                if (portText.length > 5 || portText.any { it !in '0'..'9' }) return null
                val port = portText.toInt()
                if (port !in 1..65535) return null
                port
            }

            if (host.isEmpty() || !isHostName(host)) return null
            return host to port
        }

        /** A host name, a dotted-quad IPv4 address, or a bracket-free IPv6. */
        private fun isHostName(host: String): Boolean =
            if (host.contains(':')) isIpv6(host) else isDnsName(host)

        private fun isDnsName(host: String): Boolean {
            val name = host.removeSuffix(".")
            if (name.isEmpty() || name.length > 255) return false
            return name.split('.').all { label ->
                label.length in 1..63 &&
                    label.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' } &&
                    !label.startsWith('-') && !label.endsWith('-')
            }
        }

        private fun isIpv6(input: String): Boolean {
            var text = input
            // A dotted IPv4 tail stands in for the last two groups.
            val lastColon = text.lastIndexOf(':')
            val tail = text.substring(lastColon + 1)
            if (tail.contains('.')) {
                val octets = tail.split('.')
                if (octets.size != 4 || octets.any { it.length !in 1..3 || it.any { c -> c !in '0'..'9' } || it.toInt() > 255 }) {
                    return false
                }
                text = text.substring(0, lastColon + 1) + "0:0"
            }

            val compression = text.indexOf("::")
            return if (compression < 0) {
                val groups = text.split(':')
                groups.size == 8 && groups.all { isHexGroup(it) }
            } else {
                if (text.indexOf("::", compression + 1) >= 0) return false
                val left = text.substring(0, compression).let { if (it.isEmpty()) emptyList() else it.split(':') }
                val right = text.substring(compression + 2).let { if (it.isEmpty()) emptyList() else it.split(':') }
                (left.size + right.size) <= 7 && (left + right).all { isHexGroup(it) }
            }
        }

        private fun isHexGroup(group: String): Boolean =
            group.length in 1..4 && group.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    }
}
