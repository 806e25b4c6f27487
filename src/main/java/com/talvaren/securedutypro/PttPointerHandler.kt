/*
 * Entry point for push-to-talk gestures on a composable's pointer input. It opens a pointer event
 * scope and hands all of the caller's shared state to the loop, which writes touchPtt and passes
 * the rest to the helpers that start and end a transmission.
 */
package com.talvaren.securedutypro

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.pttPointerHandler(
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
    // The loop has no exit condition, so this call suspends until the pointer input coroutine is
    // cancelled.
    awaitPointerEventScope {
        pttPointerLoop(
            touchPtt = touchPtt,
            micPermissionLauncher = micPermissionLauncher,
            recorder = recorder,
            recording = recording,
            uploading = uploading,
            selectedChannelId = selectedChannelId,
            radioError = radioError,
            hasMicPermission = hasMicPermission,
            radioMessage = radioMessage,
            scope = scope,
            session = session
        )
    }
}
