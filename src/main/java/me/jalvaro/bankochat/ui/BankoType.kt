/*
 * Holds fixed text styles with explicit line heights. There are three display sizes that share
 * h1's italic serif, two sans sizes and one monospace style, and the Display and Sans families
 * come from Theme.kt.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typography tokens. Display uses Instrument Serif italic; body and small use
 * Plus Jakarta Sans; mono uses the platform monospace family.
 */
object BankoType {

    // Display (serif italic)
    val h1 = TextStyle(
        fontFamily = Display,
        fontWeight = FontWeight.Normal,
        fontStyle = FontStyle.Italic,
        fontSize = 34.sp,
        lineHeight = 40.sp,
    )
    /**
     * copy keeps h1's family, weight and italic style and changes only the size and line height.
     */
    val h2 = h1.copy(
        fontSize = 24.sp,
        lineHeight = 30.sp,
    )
    /**
     * At 27sp, brand sits between h2 (24sp) and h1 (34sp).
     */
    val brand = h1.copy(
        fontSize = 27.sp,
        lineHeight = 32.sp,
    )

    // Sans
    val body = TextStyle(
        fontFamily = Sans,
        fontSize = 15.sp,
        lineHeight = 24.sp,
    )
    /**
     * With no fontWeight set, this resolves to the Normal (regular) face of Sans.
     */
    val small = TextStyle(
        fontFamily = Sans,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )

    // Mono
    val mono = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 13.5.sp,
        lineHeight = 21.sp,
    )
}
