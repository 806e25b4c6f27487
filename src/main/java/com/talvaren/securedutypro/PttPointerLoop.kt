/*
 * Turns raw pointer events into push-to-talk edges: a press starts a transmission and a release
 * finishes it. touchPtt records whether a press is in progress, so further events while the button
 * is held, or while it is up, trigger nothing.
 */
package com.talvaren.securedutypro

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.pttPointerLoop(
    touchPtt: MutableState<Boolean>,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: NativePttRecorder,
    recording: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
    selectedChannelId: MutableState<Int>,
    radioError: MutableState<String>,
    hasMicPermission: MutableState<Boolean>,
    radioMessage: MutableState<String>,
    scope: CoroutineScope,
    session: LoginSession
) {
    // Runs until the enclosing pointer input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        // Any pressed pointer counts as held, so with two fingers down, lifting one does not end
        // the transmission; only lifting all of them does.
        val down = event.changes.any { it.pressed }
        if (down && !touchPtt.value) {
            touchPtt.value = true
            beginTransmit(
                micPermissionLauncher = micPermissionLauncher,
                recorder = recorder,
                recording = recording,
                uploading = uploading,
                selectedChannelId = selectedChannelId,
                radioError = radioError,
                radioMessage = radioMessage,
                hasMicPermission = hasMicPermission,
            )
        } else if (!down && touchPtt.value) {
            // Cleared before finishing so that the next press can start a new transmission.
            touchPtt.value = false
            finishTransmit(
                recorder = recorder,
                recording = recording,
                uploading = uploading,
                selectedChannelId = selectedChannelId,
                radioError = radioError,
                radioMessage = radioMessage,
                scope = scope,
                session = session,
            )
        }
    }
}
