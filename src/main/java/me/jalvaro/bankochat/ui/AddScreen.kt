/*
 * Adding a contact by username. The page model looks the name up on the relay, shows its progress
 * or error under the field, and opens the conversation once the contact is added.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import me.jalvaro.bankochat.model.AddPage
import me.jalvaro.bankochat.model.MainModel

@Composable
fun AddScreen(model: MainModel, page: AddPage) {
    PageColumn {
        LinkAction("back") { model.back() }
        H1("Add someone", modifier = Modifier.padding(top = 22.dp))
        Body("Type the username they picked.", modifier = Modifier.padding(top = 16.dp, bottom = 10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Field(
                page.username,
                { page.username = it },
                placeholder = "@theirname",
                modifier = Modifier.weight(1f),
                maxLength = 25,
                keyboardOptions = usernameKeyboard(ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { page.add() }),
            )
            Spacer(Modifier.width(18.dp))
            TextAction(page.buttonText, page::add, enabled = page.canAdd)
        }
        if (page.message.isNotEmpty()) {
            Small(page.message, error = page.isError, modifier = Modifier.padding(top = 10.dp))
        }
    }
}
