/*
 * Exposes the current palette as Banko.colors, read from the LocalBankoColors value that
 * BankoTheme provides.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Entry point for theme tokens. Colors come from [BankoColors], fonts from [BankoType].
 */
object Banko {
    val colors: BankoColors
        @Composable @ReadOnlyComposable get() = LocalBankoColors.current
}
