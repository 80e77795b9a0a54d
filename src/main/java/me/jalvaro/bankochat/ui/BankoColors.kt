package me.jalvaro.bankochat.ui

import androidx.compose.ui.graphics.Color

/**
 * Design color roles. Exposed as a [BankoColors] value via
 * [BankoTheme]; component code should prefer `Banko.colors.<role>`
 * over hard-coded hex literals where a role applies.
 */
class BankoColors(
    val canvas: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val wash: Color,
)
