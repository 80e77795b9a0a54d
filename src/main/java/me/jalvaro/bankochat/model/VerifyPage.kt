/*
 * Builds the safety-number comparison for one conversation from both identity keys. The status and
 * toggle labels are getters, so each read reflects the conversation's current verified flag.
 */
package me.jalvaro.bankochat.model

import me.jalvaro.bankochat.core.crypto.KeyFingerprint
import me.jalvaro.bankochat.core.crypto.SafetyNumber

/**
 * Whether we are talking to who we think we are talking to.
 */
class VerifyPage(owner: MainModel, val conversation: ConversationModel) : Page
{
    // Both this key and the owner's identity key are force-unwrapped, so constructing the page
    // throws when either is null.
    private val theirs = conversation.publicKey!!

    /** Safety number groups computed from both identity keys. */
    val groups = SafetyNumber.computeGroups(owner.identityPublicKey!!, theirs)

    // Their fingerprint is computed as hex from their key and then formatted, while ours comes
    // ready from the owner.
    val theirFingerprint = KeyFingerprint.formatHex(KeyFingerprint.computeHex(theirs))

    val myFingerprint = owner.myFingerprint

    val name get() = conversation.title
    val isVerified get() = conversation.isVerified

    val explanation get() =
        "Compare these numbers with $name — in person or on a call, not by chat. " +
        "If they're identical on both screens, you have each other's real keys and " +
        "nobody, not even the relay, can read along."

    val stateText get() =
        if (isVerified) "$name is verified."
        else            "$name isn't verified yet."

    val toggleText get() =
        if (isVerified) "remove verification"
        else            "the numbers match — mark as verified"
}
