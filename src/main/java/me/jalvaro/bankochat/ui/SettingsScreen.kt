/*
 * Settings: claim a new username on the relay, point the app at another relay, and quit.
 * The page model writes progress and errors into the status lines under each field.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.jalvaro.bankochat.model.MainModel
import me.jalvaro.bankochat.model.SettingsPage

/**
 * Every control writes into the page model or calls one of its methods; the enabled flags and
 * status lines come back from it.
 */
@Composable
fun SettingsScreen(model: MainModel, page: SettingsPage) {
    // PageColumn scrolls, so the lower section and the quit action stay reachable when the
    // keyboard takes part of the screen.
    PageColumn {
        LinkAction("back") { model.back() }
        H1("Settings", modifier = Modifier.padding(top = 22.dp))

        H2("Username", modifier = Modifier.padding(top = 28.dp, bottom = 10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Typing stops at 25 characters. No keyboard actions are given, so the Done key only
            // runs its default and never claims; only the claim button does.
            Field(
                page.usernameText,
                { page.usernameText = it },
                placeholder = "@newname",
                modifier = Modifier.weight(1f),
                maxLength = 25,
                keyboardOptions = usernameKeyboard(ImeAction.Done),
            )
            Spacer(Modifier.width(18.dp))
            TextAction("claim", page::claim, enabled = page.canClaim)
        }
        // This status line is always laid out, even while its text is empty.
        Small(page.usernameStatus, modifier = Modifier.padding(top = 8.dp))

        H2("Relay", modifier = Modifier.padding(top = 28.dp, bottom = 10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The relay field has no length limit. Capitalisation and autocorrect are off so the
            // keyboard doesn't alter the address as it is typed.
            Field(
                page.relayText,
                { page.relayText = it },
                placeholder = "banko-relay://…",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Done,
                ),
            )
            Spacer(Modifier.width(18.dp))
            TextAction("save", page::saveRelay, enabled = page.canSaveRelay)
        }
        Small(page.relayStatusText, modifier = Modifier.padding(top = 8.dp))

        // My own fingerprint is shown here as well, so it can be read out without opening a verify
        // page.
        Small("Your key: ${model.myFingerprint}", modifier = Modifier.padding(top = 28.dp))
        // quit is passed straight to MainModel; nothing is asked or confirmed first.
        LinkAction("quit Banko Chat", model::quit)
    }
}
