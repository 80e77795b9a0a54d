/*
 * Holds one lambda in a lazy item scope that passes the text "Conversations" to H2, with 36dp
 * padding above and 8dp below.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The val lives in an object, so a single lambda instance is created and then reused.
 */
object HomeSections {

    // Section header shown above the conversation list.
    internal val conversationsHeader: @Composable LazyItemScope.() -> Unit = {
        H2(
            "Conversations",
            Modifier.padding(top = 36.dp, bottom = 8.dp),
        )
    }
}
