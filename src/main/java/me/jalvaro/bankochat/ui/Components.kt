/*
 * The small building blocks that every screen is made of: a scrolling page column, the logo mark,
 * text in the BankoType styles, an underlined text field and two kinds of text button. Colours
 * come from Banko.colors, so they follow the light and dark palettes.
 */
package me.jalvaro.bankochat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Error text is the one colour outside the palette; it reads on both canvases. */
private val ErrorRed = Color(0xFFD0342C)

/** A full-screen column that scrolls, kept clear of the system bars and the keyboard. */
@Composable
fun PageColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 16.dp),
        content = content,
    )
}

/** The brand mark: a solid ink disc. */
@Composable
fun Logo(size: Dp) {
    Box(Modifier.size(size).background(Banko.colors.ink, CircleShape))
}

@Composable
fun H1(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = BankoType.h1, color = Banko.colors.ink)
}

@Composable
fun H2(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = BankoType.h2, color = Banko.colors.ink)
}

@Composable
fun Body(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = BankoType.body, color = Banko.colors.ink)
}

/** Body-sized text in the muted colour, for explanations. */
@Composable
fun Desc(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = BankoType.body, color = Banko.colors.muted)
}

@Composable
fun Small(text: String, modifier: Modifier = Modifier, error: Boolean = false) {
    Text(text, modifier, style = BankoType.small, color = if (error) ErrorRed else Banko.colors.muted)
}

/**
 * A one-line (unless [singleLine] is false) field on an underline, showing [placeholder] while
 * empty. Input past [maxLength] characters is cut off.
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    maxLength: Int = Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    BasicTextField(
        value = value,
        onValueChange = { onChange(it.take(maxLength)) },
        modifier = modifier,
        textStyle = BankoType.body.copy(color = Banko.colors.ink),
        singleLine = singleLine,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        cursorBrush = SolidColor(Banko.colors.ink),
    ) { inner ->
        Box(
            Modifier.border(width = 1.dp, color = Banko.colors.line).padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            if (value.isEmpty()) Text(placeholder, style = BankoType.body, color = Banko.colors.muted)
            inner()
        }
    }
}

/** A button that is just its word: ink when it can be pressed, muted when not. */
@Composable
fun TextAction(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    Text(
        label,
        Modifier.clickable(enabled = enabled, onClick = onClick).padding(vertical = 8.dp),
        style = BankoType.body.copy(fontWeight = FontWeight.SemiBold),
        color = if (enabled) Banko.colors.ink else Banko.colors.muted,
    )
}

/** A quieter, underlined action for ways out and side trips. */
@Composable
fun LinkAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clickable(onClick = onClick).padding(vertical = 8.dp),
        style = BankoType.small.copy(textDecoration = TextDecoration.Underline),
        color = Banko.colors.muted,
    )
}
