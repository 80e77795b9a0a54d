/*
 * The safety-number comparison for one contact, with both key fingerprints, and the action that
 * marks the contact as verified or takes that back.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvaro.bankochat.model.MainModel
import me.jalvaro.bankochat.model.VerifyPage

/**
 * The screen only displays the page model's fields; the one action goes to MainModel with the
 * page's conversation.
 */
@Composable
fun VerifyScreen(model: MainModel, page: VerifyPage) {
    PageColumn {
        LinkAction("back") { model.back() }
        H1("Safety number", modifier = Modifier.padding(top = 22.dp))
        Desc(page.explanation, modifier = Modifier.padding(top = 16.dp))
        // The groups are set four to a line with two spaces between them, so twelve groups make
        // three lines and a remainder makes a shorter last line.
        Text(
            page.groups.chunked(4).joinToString("\n") { it.joinToString("  ") },
            Modifier.padding(vertical = 24.dp),
            style = BankoType.mono,
            color = Banko.colors.ink,
        )
        Small("${page.name}: ${page.theirFingerprint}")
        Small("You: ${page.myFingerprint}", modifier = Modifier.padding(top = 8.dp))
        Body(page.stateText, modifier = Modifier.padding(top = 24.dp))
        // The action passes the opposite of the current state, so one action both marks the
        // contact as verified and takes that back.
        TextAction(page.toggleText, { model.setVerified(page.conversation, !page.isVerified) })
    }
}
