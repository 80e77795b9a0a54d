/*
 * Converts chat protocol messages between a Kotlin data class and UTF-8 JSON bytes, using
 * org.json. toJson always writes "type" and writes each other field only when it is non-null.
 * fromJson reads the same keys back and turns any missing or wrongly typed value into null. The
 * same class also holds id validation and a text-length limit, but neither toJson nor fromJson
 * applies them, so callers must check them separately.
 */
package me.jalvaro.bankochat.core.protocol

import org.json.JSONArray
import org.json.JSONObject

/**
 * A typed wire-protocol message. Unknown message types still parse: they are carried
 * through unchanged in the [type] field.
 */
data class WireMessage(
    val type: String,
    val id: String? = null,
    val text: String? = null,
    val sentAt: Long? = null,
    val name: String? = null,
    val re: String? = null,
    val username: String? = null,
    val fingerprint: String? = null,
    val publicKey: String? = null,
    val online: Boolean? = null,
    val token: String? = null,
    val code: String? = null,
    val fingerprints: List<String>? = null,
) {
    /** Serializes to UTF-8 JSON, leaving out every null field. */
    fun toJson(): ByteArray {
        val obj = JSONObject()
        obj.put("type", type)
        // Null fields are left out instead of being written as JSON null, so fromJson sees them as
        // absent keys.
        id?.let { obj.put("id", it) }
        text?.let { obj.put("text", it) }
        sentAt?.let { obj.put("sentAt", it) }
        name?.let { obj.put("name", it) }
        re?.let { obj.put("re", it) }
        username?.let { obj.put("username", it) }
        fingerprint?.let { obj.put("fingerprint", it) }
        publicKey?.let { obj.put("publicKey", it) }
        online?.let { obj.put("online", it) }
        token?.let { obj.put("token", it) }
        code?.let { obj.put("code", it) }
        // The list is wrapped in a JSONArray so it is written as a JSON array; on parsing, any
        // element that is not a string is dropped, so ["a", 3] reads back as ["a"].
        fingerprints?.let { obj.put("fingerprints", JSONArray(it)) }
        return obj.toString().toByteArray(Charsets.UTF_8)
    }

    /** Known message type names. */
    object Types {
        /**
         * These are plain strings, not an enum, so a message type outside this set is still kept
         * as its raw value.
         */
        const val CHAT = "chat"
        const val ACK = "ack"
        const val TYPING = "typing"
        const val PROFILE = "profile"
        const val PING = "ping"
    }

    companion object {
        /** Maximum chat-text length. */
        const val MAX_TEXT_LENGTH: Int = 16_000

        /**
         * Parses UTF-8 JSON into a [WireMessage]. Unknown fields are ignored, fields of the
         * wrong type become null, and a missing `type` yields the empty string.
         */
        fun fromJson(bytes: ByteArray): WireMessage {
            // Malformed JSON makes the JSONObject constructor throw JSONException, and this method
            // does not catch it.
            val obj = JSONObject(String(bytes, Charsets.UTF_8))
            return WireMessage(
                type = obj.string("type") ?: "",
                id = obj.string("id"),
                text = obj.string("text"),
                sentAt = (obj.opt("sentAt") as? Number)?.toLong(),
                name = obj.string("name"),
                re = obj.string("re"),
                username = obj.string("username"),
                fingerprint = obj.string("fingerprint"),
                publicKey = obj.string("publicKey"),
                online = obj.opt("online") as? Boolean,
                token = obj.string("token"),
                code = obj.string("code"),
                fingerprints = (obj.opt("fingerprints") as? JSONArray)?.let { a ->
                    (0 until a.length()).mapNotNull { i -> a.opt(i) as? String }
                },
            )
        }

        /** An id is valid when it has 1-64 chars, all of `[A-Za-z0-9_-]`. */
        fun isValidId(id: String?): Boolean =
            id != null && id.length in 1..64 &&
                id.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }

        /**
         * opt returns null for a missing key, and the safe cast turns a number or other non-string
         * into null, so {"id": 5} gives id = null.
         */
        private fun JSONObject.string(key: String): String? = opt(key) as? String
    }
}
