/*
 * Holds the Compose state behind the settings screen: the username and relay text fields, their
 * status messages, and whether claiming or saving is allowed. A claim runs in a coroutine on the
 * owner's scope, while a relay save runs directly on the caller's thread. Both actions set busy,
 * then clear it and call refreshRelay in finally. Any error is applied after that, so refreshRelay
 * does not overwrite it.
 */
package me.jalvaro.bankochat.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import me.jalvaro.bankochat.core.crypto.KeyFingerprint
import me.jalvaro.bankochat.core.relay.RelayException
import me.jalvaro.bankochat.core.relay.RelayStatus
import me.jalvaro.bankochat.core.relay.Usernames

/**
 * Identity and relay configuration: claim a username, point at another relay.
 */
class SettingsPage(private val owner: MainModel) : Page
{
    /** The username to claim. */
    var usernameText by mutableStateOf(owner.myUsername ?: "")

    // Holds the current-name message, "Claiming…" during a claim, or the relay's error message
    // after a failed claim.
    var usernameStatus by mutableStateOf("")
        private set

    var relayText by mutableStateOf(owner.relayAddressText ?: "")
    var relayStatusText by mutableStateOf("")
        private set

    // While true, both actions are disabled and refreshRelay does nothing, which keeps the
    // in-progress status text on screen.
    private var busy by mutableStateOf(false)

    // Fills both status texts at once, so the screen never starts with empty messages.
    init { refreshRelay() }

    val canClaim get() = !busy
            && owner.isRelayOnline
            && Usernames.normalizeOrNull(usernameText).let { it != null && it != owner.myUsername }
    // Whitespace-only text, or text that equals the current address once trimmed, leaves saving
    // disabled.
    val canSaveRelay get() = !busy && relayText.trim().isNotEmpty() && relayText.trim() != (owner.relayAddressText ?: "")

    fun refreshRelay()
    {
        // Skips the update while busy so "Claiming…" or "Connecting…" is not replaced
        // mid-operation.
        if (busy) return 

        usernameStatus = owner.myUsername?.let {
            "You're @$it. To change it, claim a new name — your contacts see it right away, and @$it becomes free."
        } ?: "Pick a name people can add you by."

        // The checks run in order: online first, then local-network denial, then connecting. If
        // none match, the relay's error is shown, or "not connected" when there is none.
        relayStatusText =
            if (owner.relayStatus == RelayStatus.ONLINE)
            {
                "Connected. The relay's key (${owner.relayFingerprint?.let(KeyFingerprint::shortIdFromHex)}) " +
                "is pinned, so an impostor can't take its place. Changing relays means picking a username again there."
            }
            else if (owner.localNetworkDenied)
            {
                "The relay is on your local network, and Android keeps Banko Chat " +
                "off it. Allow it in Android's settings: Apps › Banko Chat › Permissions."
            }
            else if (owner.relayStatus == RelayStatus.CONNECTING)
                "Connecting…"
            else
                "Can't reach the relay: ${owner.relayError ?: "not connected"}. Retrying in the background."
    }

    fun claim()
    {
        if (!canClaim) return

        busy = true
        usernameStatus = "Claiming…"
        // Busy stays true until the finally block, so repeated taps cannot start a second claim.
        owner.scope.launch {
            var error: String? = null
            try
            {
                // Only RelayException is caught; any other exception still clears busy in finally
                // and then propagates.
                val claimed = owner.claimUsername(usernameText)
                usernameText = claimed
            }
            catch (e: RelayException)
            {
                error = e.message
            }
            finally
            {
                // Busy must be cleared before refreshRelay, or its early return would leave
                // "Claiming…" showing.
                busy = false
                refreshRelay()
            }

            // Set after refreshRelay so the error is not overwritten.
            error?.let { usernameStatus = it }
        }
    }

    fun saveRelay()
    {
        if (!canSaveRelay) return 

        busy = true
        relayStatusText = "Connecting…"

        var error: String? = null
        try
        {
            // Only IllegalArgumentException is caught; other exceptions still clear busy and
            // refresh before propagating.
            owner.setRelay(relayText)
            // The field is reset to the address the owner actually stored, and the username is
            // cleared because a new relay needs a new claim.
            relayText = owner.relayAddressText ?: ""
            usernameText = ""
        }
        catch (e: IllegalArgumentException)
        {
            error = e.message
        }
        finally
        {
            // Cleared first for the same reason as in claim: refreshRelay does nothing while busy.
            busy = false
            refreshRelay()
        }

        error?.let { relayStatusText = it }
    }
}
