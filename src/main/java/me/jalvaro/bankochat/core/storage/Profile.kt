/*
 * Holds the user's own profile with its contact list and converts it to a JSON string and back,
 * handing each contact to Contact.toJson and Contact.fromJson. Null relay and username fields are
 * left out when writing and read back as null.
 */
package me.jalvaro.bankochat.core.storage

import org.json.JSONArray
import org.json.JSONObject

class Profile(
  var version: Int = 1,
  var identityFingerprint: String = "",
  var displayName: String = "",
  var relayAddress: String? = null,
  var relayFingerprint: String? = null,
  var username: String? = null,
  var createdAt: Long = System.currentTimeMillis(),
  var contacts: MutableList<Contact> = mutableListOf(),
) {
  fun toJson(): String = JSONObject().apply {
    put("version", version)
    put("identityFingerprint", identityFingerprint)
    put("displayName", displayName)
    relayAddress?.let { put("relayAddress", it) }
    relayFingerprint?.let { put("relayFingerprint", it) }
    username?.let { put("username", it) }
    put("createdAt", createdAt)
    put("contacts", JSONArray().also { array -> contacts.forEach { array.put(it.toJson()) } })
  }.toString()

  companion object {
    fun fromJson(text: String): Profile {
      // Malformed text throws JSONException from this constructor, which AndroidProfileStore.load
      // reports as a damaged profile.
      val json = JSONObject(text)
      val contacts = json.optJSONArray("contacts")
      // When the keys are missing, version falls back to 1 and createdAt to the current time.
      return Profile(
        version = json.optInt("version", 1),
        identityFingerprint = json.optString("identityFingerprint"),
        displayName = json.optString("displayName"),
        relayAddress = json.opt("relayAddress") as? String,
        relayFingerprint = json.opt("relayFingerprint") as? String,
        username = json.opt("username") as? String,
        createdAt = json.optLong("createdAt", System.currentTimeMillis()),
        contacts = buildList {
          for (index in 0 until (contacts?.length() ?: 0)) {
            // Entries that aren't objects are skipped, and a missing contacts array gives an empty
            // list.
            contacts?.optJSONObject(index)?.let { add(Contact.fromJson(it)) }
          }
        }.toMutableList(),
      )
    }
  }
}
