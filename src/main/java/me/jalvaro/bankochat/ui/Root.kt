/*
 * Picks what to draw from the model's stage and, once the app is ready, from its open page,
 * passing the model down to every screen. The Welcome screen writes the typed relay and username
 * back into the model and calls completeSetup. The Locked screen offers startOver or closing. Two
 * permission helpers register result launchers during composition, start them from effects, and
 * send the answers back to the model.
 */
package me.jalvaro.bankochat.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import me.jalvaro.bankochat.data.LocalNetwork
import me.jalvaro.bankochat.model.AddPage
import me.jalvaro.bankochat.model.ChatPage
import me.jalvaro.bankochat.model.MainModel
import me.jalvaro.bankochat.model.SettingsPage
import me.jalvaro.bankochat.model.Stage
import me.jalvaro.bankochat.model.VerifyPage

/**
 * The local-network request is composed ahead of the stage switch, so it stays active in every
 * stage, including Loading and Locked, on a full-screen canvas-coloured box.
 */
@Composable
fun BankoRoot(model: MainModel, onClose: () -> Unit) {
    AskForLocalNetwork(model)

    Box(
        modifier = Modifier.fillMaxSize().background(Banko.colors.canvas),
        contentAlignment = Alignment.Center,
    ) {
        when (val stage = model.stage) {
            // While loading, only the empty canvas background shows.
            Stage.Loading -> {}

            Stage.Welcome -> WelcomeScreen(model)

            is Stage.Locked -> LockedScreen(model, stage.message, onClose)

            // Notification permission is requested only from here, because AskForNotifications is
            // called inside ReadyScreen and no other stage reaches it.
            Stage.Ready -> ReadyScreen(model)

            // Nothing to show; close from an effect rather than from the composition itself.
            Stage.Closed -> LaunchedEffect(Unit) { onClose() }
        }
    }
}

/** The app proper: the home screen, or whichever page is open. */
@Composable
private fun ReadyScreen(model: MainModel) {
    AskForNotifications(model)

    // A null page means no page is open and the home screen shows; the back handler is disabled
    // then, so back falls through to the system.
    val page = model.currentPage
    // Back closes the open page before it leaves the app.
    BackHandler(enabled = page != null) { model.back() }

    // The content is keyed on the page value, and null is a valid target. Opening a page and
    // returning home both cross-fade: the new content fades in over 160 ms while the old fades out
    // over 120 ms.
    AnimatedContent(
        targetState = page,
        transitionSpec = {
            fadeIn(tween(160)).togetherWith(fadeOut(tween(120)))
        },
        label = "page",
    ) { target ->
        when (target) {
            null -> HomeScreen(model)
            is ChatPage -> ChatScreen(model, target.conversation)
            is AddPage -> AddScreen(model, target)
            is VerifyPage -> VerifyScreen(model, target)
            is SettingsPage -> SettingsScreen(model, target)
        }
    }
}

/**
 * Asks for local-network permission whenever the model says there is something to ask for.
 * The answer goes back to the model.
 */
@Composable
private fun AskForLocalNetwork(model: MainModel) {
    // The launcher is registered on every composition, whatever the flag says, so it already
    // exists when the effect below needs to launch it.
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { model.onLocalNetworkAnswer(it) }
    // Keyed on the flag, so the effect restarts only when the flag changes. A flag that stays true
    // does not ask again until it has gone false and back to true.
    LaunchedEffect(model.askForLocalNetwork) {
        if (model.askForLocalNetwork) {
            ask.launch(LocalNetwork.PERMISSION)
        }
    }
}

/**
 * Asks for `POST_NOTIFICATIONS` once, when the app is ready. Below API 33 it is granted at
 * install, so there is nothing to ask.
 */
@Composable
private fun AskForNotifications(model: MainModel) {
    // Returning before any remember or launcher call is consistent across recompositions, since
    // the SDK level never changes while the process runs.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

    val context = LocalContext.current
    // An effect keyed on Unit runs again each time this composable re-enters composition. This
    // saveable flag also survives activity recreation, so the user is prompted at most once per
    // saved state.
    val askedOnce = rememberSaveable { mutableStateOf(false) }
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) model.refreshStatusNotification() }

    LaunchedEffect(Unit) {
        if (!askedOnce.value &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is set before launching, so a re-run of the effect during the permission
            // dialog cannot queue a second request.
            askedOnce.value = true
            ask.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/** Keyboard for typing a username: no capitals, no autocorrect. */
fun usernameKeyboard(action: ImeAction): KeyboardOptions =
    KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Ascii,
        imeAction = action,
    )

@Composable
private fun WelcomeScreen(model: MainModel) {
    PageColumn {
        Spacer(Modifier.padding(top = 24.dp))
        Logo(size = 34.dp)
        H1("Banko Chat", modifier = Modifier.padding(top = 22.dp))
        Body(
            "Pick a username. That's all — no email, no phone number, no password. " +
                "A private key is created on this phone, and people add you by your name.",
            modifier = Modifier.padding(top = 16.dp),
        )

        // The relay address field appears only while the model asks for a relay; its Next action
        // moves on towards the username field.
        if (model.askForRelay) {
            Body("Relay", modifier = Modifier.padding(top = 32.dp))
            Field(
                model.welcomeRelay,
                { model.welcomeRelay = it },
                "banko-relay://…",
                Modifier.fillMaxWidth().padding(top = 10.dp),
                true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Next,
                ),
            )
            Small(
                "Ask whoever runs your relay for its address.",
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        Body("Username", modifier = Modifier.padding(top = 28.dp, bottom = 10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The username is limited to 25 characters. The Go key calls completeSetup directly,
            // while the start button beside it is also disabled whenever canStart is false.
            Field(
                model.welcomeUsername,
                { model.welcomeUsername = it },
                placeholder = "@yourname",
                modifier = Modifier.weight(1f),
                maxLength = 25,
                keyboardOptions = usernameKeyboard(ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { model.completeSetup() }),
            )
            Spacer(Modifier.width(18.dp))
            // The label reads "starting…" while welcomeBusy is true; the action itself stays the
            // same.
            TextAction(
                if (model.welcomeBusy) "starting…" else "start",
                model::completeSetup,
                enabled = model.canStart,
            )
        }

        // An empty welcomeError string means no error, and then no error line is drawn.
        if (model.welcomeError.isNotEmpty()) {
            Small(model.welcomeError, error = true, modifier = Modifier.padding(top = 10.dp))
        }
        Small(
            "Your key stays on this phone, inside Android's keystore, and can't " +
                "be copied out. Messages are never saved.",
            modifier = Modifier.padding(top = 28.dp),
        )
    }
}

@Composable
private fun LockedScreen(model: MainModel, message: String, onClose: () -> Unit) {
    PageColumn {
        Spacer(Modifier.padding(top = 24.dp))
        Logo(size = 34.dp)
        H1("Banko Chat", modifier = Modifier.padding(top = 22.dp))
        // The message comes from the Locked stage itself, so the model decides why the app is
        // locked.
        Body(message, modifier = Modifier.padding(top = 16.dp))
        Desc(
            "Start over with a new identity? You'll pick a username again, and " +
                "your contacts will need to add you again.",
            modifier = Modifier.padding(top = 16.dp),
        )
        Column(
            modifier = Modifier.padding(top = 18.dp),
        ) {
            // Starting over hands control to the model; closing calls the same onClose that the
            // Closed stage uses.
            LinkAction("start over", model::startOver)
            TextAction("close", onClose)
        }
    }
}
