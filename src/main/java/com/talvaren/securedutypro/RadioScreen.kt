/*
 * Holds the radio's shared state and draws the radio tab: a channel picker, a hold-to-talk pad and
 * recent takes on the chosen channel. RadioState is created by the caller and passed in, so its
 * flags persist after the tab is left. RadioScreen reads and writes those same states and hands
 * them to pttPointerHandler for presses and releases on the pad. One effect loads channels once
 * per session token. Another reloads history whenever the channel or the status message changes.
 */
package com.talvaren.securedutypro

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** The in-app radio's state; it outlives the Radio tab so that a hardware PTT key works on any tab. */
internal class RadioState(val recorder: NativePttRecorder, micGranted: Boolean) {
    /**
     * 0 means no channel is chosen yet. The history effect skips loading while this is not
     * positive, and a successful channel load replaces it with the first channel.
     */
    val selectedChannelId = mutableStateOf(0)
    val touchPtt = mutableStateOf(false)
    val recording = mutableStateOf(false)
    val uploading = mutableStateOf(false)
    val radioError = mutableStateOf("")
    val radioMessage = mutableStateOf("")
    /**
     * Seeded from the grant known at construction. beginTransmit only reads it, so it changes only
     * where a caller writes it.
     */
    val hasMicPermission = mutableStateOf(micGranted)
}

@Composable
internal fun RadioScreen(
    session: LoginSession,
    radio: RadioState,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) = with(radio) {
    val scope = rememberCoroutineScope()
    val channels = remember { mutableStateOf(emptyList<PttChannel>()) }
    val transmissions = remember { mutableStateOf(emptyList<PttTransmission>()) }
    // Keyed on the token, so a new session reloads the channel list.
    LaunchedEffect(session.token) {
        loadPttChannels(session.token)
            .onSuccess { list ->
                channels.value = list
                // Keeps the chosen channel if it is still listed and otherwise picks the first.
                // For example, with channels 3 and 5 and a selection of 0, the selection becomes
                // 3. An empty list leaves the selection unchanged.
                if (list.none { it.id == selectedChannelId.value }) list.firstOrNull()?.let { selectedChannelId.value = it.id }
            }
            .onFailure { radioError.value = it.message ?: "Unable to load channels." }
    }
    // Reloaded when the channel changes and when a take's message changes, so a sent take shows.
    LaunchedEffect(selectedChannelId.value, radioMessage.value) {
        // A selection of 0 or below means no channel is chosen, so no history request is made.
        if (selectedChannelId.value > 0) {
            loadPttHistory(session.token, selectedChannelId.value)
                .onSuccess { transmissions.value = it }
                .onFailure { radioError.value = it.message ?: "Unable to load transmissions." }
        }
    }
    Text("Channels", style = MaterialTheme.typography.titleMedium)
    channels.value.forEach { channel ->
        Row(Modifier.selectable(channel.id == selectedChannelId.value) { selectedChannelId.value = channel.id }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = channel.id == selectedChannelId.value, onClick = null)
            Text("${channel.name} (${channel.kind})")
        }
    }
    val talking = recording.value
    Box(
        Modifier.fillMaxWidth().height(96.dp)
            .background(if (talking) Color(0xFFC62828) else Color(0xFF00695C), RoundedCornerShape(16.dp))
            .testTag("ptt")
            .pointerInput(session.token) {
                pttPointerHandler(
                    touchPtt, micPermissionLauncher, recorder, recording, uploading, selectedChannelId,
                    radioError, hasMicPermission, radioMessage, scope, session,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // finishTransmit clears recording before it sets uploading, so this label moves straight
        // from talking to sending.
        Text(
            if (talking) "Talking — release to send" else if (uploading.value) "Sending..." else "Hold to talk",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
        )
    }
    if (radioMessage.value.isNotEmpty()) Text(radioMessage.value)
    ErrorLine(radioError)
    // Shows the last hardware PTT key code seen by PrymePttBus, with a note while it is held.
    // Nothing appears until a key has been seen.
    PrymePttBus.lastKeyCode?.let { Text("PTT key: $it${if (PrymePttBus.pressed) " (held)" else ""}") }
    Text("Recent transmissions", style = MaterialTheme.typography.titleMedium)
    // The empty message reflects only the last successful load. A failed load keeps the previous
    // list and sets the error instead.
    if (transmissions.value.isEmpty()) Text("None in the last 10 minutes.")
    transmissions.value.forEach { tx ->
        Text("#${tx.id} ${tx.speaker}${if (tx.mine) " (you)" else ""}${if (tx.allCall) " · ALL CALL" else ""}")
    }
}
