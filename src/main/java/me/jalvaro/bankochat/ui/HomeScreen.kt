/*
 * The list of conversations under a header with my handle, the relay status and the add and
 * settings actions. A row shows the conversation's title, its last line, and either the unread
 * count or when it was last active; tapping it opens the chat.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvaro.bankochat.model.ConversationModel
import me.jalvaro.bankochat.model.MainModel

/**
 * The header, the section title and the rows all live in one LazyColumn, so the whole page scrolls
 * as one list rather than the header staying fixed.
 */
@Composable
fun HomeScreen(model: MainModel) {
    LazyColumn(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 28.dp)) {
        // The brand row and the status line form a single list item, so they scroll away together.
        item {
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Logo(size = 22.dp)
                Text("Banko Chat", Modifier.weight(1f), style = BankoType.brand, color = Banko.colors.ink)
                // Both actions pass MainModel's methods directly; this screen keeps no navigation
                // state of its own.
                TextAction("add", model::showAdd)
                TextAction("settings", model::showSettings)
            }
            Small("${model.myHandle} · ${model.relayStatusText}", modifier = Modifier.padding(top = 8.dp))
        }
        // The section header is handed over as ready-made item content instead of being built
        // inline.
        item(content = HomeSections.conversationsHeader)
        // Rows are keyed by fingerprint, one per peer, so a row keeps its place as the list
        // reorders. A repeated fingerprint would make LazyColumn throw.
        items(model.conversations, key = { it.fingerprint }) { conversation ->
            ConversationRow(model, conversation)
        }
    }
}

@Composable
private fun ConversationRow(model: MainModel, conversation: ConversationModel) {
    // Because clickable comes before padding, the tap area includes the 12dp above and below the
    // text.
    Row(
        Modifier.fillMaxWidth().clickable { model.openConversation(conversation) }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all the width left over, which pushes the right label to the row's
        // end however long the title is.
        Column(Modifier.weight(1f)) {
            Body(conversation.title)
            Small(conversation.subtitle)
        }
        Small(conversation.rightLabel, modifier = Modifier.padding(start = 12.dp))
    }
}
