/*
 * Defines light and dark palettes, the bundled font families, and BankoTheme. BankoTheme picks a
 * palette from the system dark-mode setting and maps its roles onto a Material 3 color scheme. It
 * also publishes the palette through LocalBankoColors, so Banko.colors and Material components
 * read the same values. The content color, text style and selection colors are provided inside
 * MaterialTheme, so for content they take precedence over anything it provides.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import me.jalvaro.bankochat.R

private val LightColors = BankoColors(
    canvas = Color(0xFFFFFFFF),
    ink = Color(0xFF151515),
    muted = Color(0xFF767676),
    line = Color(0xFFE6E6E6),
    wash = Color(0xFFF4F4F4),
)

/**
 * This reverses the light palette: light ink on a near-black canvas, with wash and line lighter
 * than the canvas.
 */
private val DarkColors = BankoColors(
    canvas = Color(0xFF111111),
    ink = Color(0xFFE8E8E8),
    muted = Color(0xFF8C8C8C),
    line = Color(0xFF2A2A2A),
    wash = Color(0xFF1B1B1B),
)

/**
 * The default is LightColors, so reading Banko.colors outside BankoTheme yields the light palette.
 */
val LocalBankoColors = compositionLocalOf { LightColors }

@Composable
fun BankoTheme(
    content: @Composable () -> Unit,
) {
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    // This is the same dark-mode check as above, so the Material scheme and the palette always
    // agree on the mode.
    val material = if (isSystemInDarkTheme()) {
        // Starting from the stock scheme leaves every role not overridden below at its default for
        // the mode.
        darkColorScheme()
    } else {
        lightColorScheme()
    }

    // Setting surfaceContainerHighest to canvas makes those containers blend with the background
    // instead of showing a tint.
    MaterialTheme(
        colorScheme = material.copy(
            primary = colors.ink,
            onPrimary = colors.canvas,
            background = colors.canvas,
            onBackground = colors.ink,
            surface = colors.canvas,
            onSurface = colors.ink,
            onSurfaceVariant = colors.muted,
            surfaceContainerHighest = colors.canvas,
            outline = colors.line,
            outlineVariant = colors.line,
        ),
    ) {
        // The selection background is ink at 20% alpha, which gives a grey tint over the canvas in
        // both modes.
        CompositionLocalProvider(
            LocalBankoColors provides colors,
            LocalTextSelectionColors provides TextSelectionColors(
                handleColor = colors.ink,
                backgroundColor = colors.ink.copy(alpha = 0.2f),
            ),
            LocalContentColor provides colors.ink,
            LocalTextStyle provides BankoType.body,
            content = content,
        )
    }
}

// Font families loaded from bundled font resources:
//  - Display: Instrument Serif, italic only
//  - UI / body: Plus Jakarta Sans
internal val Sans: FontFamily = FontFamily(
    Font(R.font.plus_jakarta_sans_regular, weight = FontWeight.Normal),
    Font(R.font.plus_jakarta_sans_medium, weight = FontWeight.Medium),
    Font(R.font.plus_jakarta_sans_semibold, weight = FontWeight.SemiBold),
)

/**
 * Only the italic Normal face is bundled, and that is exactly what the display styles request.
 */
internal val Display: FontFamily = FontFamily(
    Font(R.font.instrument_serif_italic, weight = FontWeight.Normal, style = FontStyle.Italic),
)
