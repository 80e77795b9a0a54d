/*
 * One conversation: a header with the peer's title, status and verification, the verify and forget
 * actions, then the messages with their times and delivery states, and the composer. A peer that
 * isn't connected can be dialed from here.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import me.jalvaro.bankochat.model.ConversationModel
import me.jalvaro.bankochat.model.MainModel
import me.jalvaro.bankochat.model.MessageModel

/**
 * The screen reads all of its state from the conversation model and hands every action to
 * MainModel or the conversation, so it holds no state beyond the list's scroll position.
 */
@Composable
fun ChatScreen(model: MainModel, conversation: ConversationModel) {
    val list = rememberLazyListState()
    // The newest message is kept in view.
    LaunchedEffect(conversation.messages.size) {
        // The emptiness check matters because lastIndex is -1 for an empty list, which is no valid
        // item to scroll to.
        if (conversation.messages.isNotEmpty()) list.scrollToItem(conversation.messages.lastIndex)
    }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 24.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            LinkAction("back") { model.back() }
            Spacer(Modifier.weight(1f))
            // The verify action appears only when the peer's public key is known, since the
            // safety-number page needs it.
            if (conversation.publicKey != null) LinkAction("verify") { model.showVerify(conversation) }
            LinkAction("forget") { model.forget(conversation) }
        }
        H2(conversation.title)
        Small(conversation.headerDetails)
        // Connect is hidden both while connected and while a dial is under way, so a second
        // attempt can't be started over a running one.
        if (!conversation.isConnected && !conversation.isConnecting) {
            TextAction("connect", { model.connectTo(conversation) })
        }
        if (conversation.showUnverifiedNotice) {
            Small("Compare safety numbers with them to be sure it's really them.", modifier = Modifier.padding(top = 4.dp))
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp), state = list) {
            // Rows are keyed by message key so they keep their identity as messages arrive. Two
            // messages with the same key would make LazyColumn throw.
            items(conversation.messages, key = { it.key }) { message -> MessageRow(model, message) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The positional arguments are the placeholder, the modifier and singleLine = false,
            // so a draft can wrap onto several lines.
            Field(
                conversation.draft,
                conversation::updateDraft,
                conversation.composerHint,
                Modifier.weight(1f),
                false,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { conversation.send() }),
            )
            Spacer(Modifier.width(18.dp))
            // The send button is disabled while the draft is blank, for example when it holds only
            // spaces.
            TextAction("send", conversation::send, enabled = conversation.draft.isNotBlank())
        }
    }
}

/** System lines are small and centred; my messages sit on the right with their delivery state. */
@Composable
private fun MessageRow(model: MainModel, message: MessageModel) {
    // System lines return early, so they get no sender, time or delivery status.
    if (message.isSystem) {
        Small(message.text, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
        return
    }
    val side = if (message.isOutgoing) Alignment.End else Alignment.Start
    // When showHeader is set, a message opens a run: it gets a 12dp gap and a sender and time
    // line. The messages that follow it in the run sit 2dp apart.
    Column(Modifier.fillMaxWidth().padding(top = if (message.showHeader) 12.dp else 2.dp), horizontalAlignment = side) {
        if (message.showHeader) Small("${message.sender} · ${model.formatTime(message.timestamp)}")
        Body(message.text)
        // An empty status text, such as on incoming messages, adds no line at all.
        if (message.statusText.isNotEmpty()) Small(message.statusText)
    }
}
