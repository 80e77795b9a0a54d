/*
 * Holds one contact's keys, names, verification flag and timestamps, and converts it to and from
 * an org.json object; Profile stores a list of these.
 */
package me.jalvaro.bankochat.core.storage

import org.json.JSONObject

class Contact(
  var fingerprint: String = "",
  var publicKey: String = "",
  var name: String = "",
  var username: String? = null,
  var verified: Boolean = false,
  var addedAt: Long = System.currentTimeMillis(),
  var lastSeen: Long = System.currentTimeMillis(),
) {
  fun toJson(): JSONObject = JSONObject().apply {
    put("fingerprint", fingerprint)
    put("publicKey", publicKey)
    put("name", name)
    username?.let { put("username", it) }
    put("verified", verified)
    put("addedAt", addedAt)
    put("lastSeen", lastSeen)
  }

  companion object {
    /**
     * Missing keys read back as empty strings, false or 0 rather than the constructor defaults,
     * and an absent username reads back as null.
     */
    fun fromJson(json: JSONObject): Contact = Contact(
      fingerprint = json.optString("fingerprint"),
      publicKey = json.optString("publicKey"),
      name = json.optString("name"),
      username = json.opt("username") as? String,
      verified = json.optBoolean("verified"),
      addedAt = json.optLong("addedAt"),
      lastSeen = json.optLong("lastSeen"),
    )
  }
}
