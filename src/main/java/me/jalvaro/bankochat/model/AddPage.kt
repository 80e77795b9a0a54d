/*
 * Holds the Compose state for the add-by-username screen and runs one lookup at a time. add checks
 * canAdd and normalizes the input with Usernames.normalize. It refuses while the relay is offline,
 * then launches owner.addByUsername in owner.scope. message and isError report progress and the
 * outcome, and isBusy stays true for the whole coroutine.
 */
package me.jalvaro.bankochat.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import me.jalvaro.bankochat.core.relay.Usernames

/** Add by username: takes and validates the input, looks it up, and adds the contact. */
class AddPage(private val owner: MainModel) : Page {
    /** The username input. */
    var username by mutableStateOf("")

    /** Feedback shown under the field — an error, or a lookup notice. */
    var message by mutableStateOf("")
        private set
    var isError by mutableStateOf(false)
        private set

    /** True while a lookup is in flight. Doubles as the button's disabled state. */
    var isBusy by mutableStateOf(false)
        private set

    /**
     * This is only a cheap emptiness check: input such as " @ " trims to nothing and keeps the
     * button off. Full validation is left to Usernames.normalize.
     */
    val canAdd: Boolean get() = !isBusy && username.trim().trimStart('@').isNotEmpty()

    /** The button's label — it changes while the lookup is in flight. */
    val buttonText: String get() = if (isBusy) "looking up…" else "add"

    /** Validate the input, look it up on the relay, and add the result as a contact. */
    fun add() {
        if (!canAdd) return
        when (val result = Usernames.normalize(username)) {
            is Usernames.Result.Invalid -> show(result.error, isError = true)
            is Usernames.Result.Valid -> {
                val name = result.username
                if (!owner.isRelayOnline) {
                    show("Not connected to the relay right now. Try again in a moment.", isError = true)
                    return
                }
                // Set before launching, so a second tap arrives while canAdd is already false and
                // returns at once.
                isBusy = true
                show("Looking up @$name…", isError = false)
                owner.scope.launch {
                    try {
                        owner.addByUsername(name)
                        // On success the lookup notice is cleared, with no message in its place.
                        show("", isError = false)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown rather than shown as an error, so scope
                        // cancellation still propagates.
                        throw e
                    } catch (e: Exception) {
                        show(ErrorText.describe(e), isError = true)
                    } finally {
                        // Runs on success, failure or cancellation, so the button is always
                        // re-enabled.
                        isBusy = false
                    }
                }
            }
        }
    }

    private fun show(text: String, isError: Boolean) {
        this.isError = isError
        this.message = text
    }
}
