/*
 * Drives a push-to-talk take from both ends. beginTransmit checks the microphone permission and
 * the busy flags, then starts the recorder. finishTransmit stops the recorder and uploads the file
 * on a coroutine. Both work only through the MutableState objects they are handed, so a caller
 * must pass the same recording, uploading and message states to each. finishTransmit does nothing
 * unless beginTransmit set recording to true first.
 */
package com.talvaren.securedutypro

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Key codes that headsets and PTT accessories send for their talk button. */
internal fun isLikelyPttKey(keyCode: Int): Boolean = keyCode in InricoB01Manager.PTT_KEY_CODES

/** Starts recording a take, or asks for the microphone when it is not granted yet. */
internal fun beginTransmit(
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: NativePttRecorder,
    recording: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
    selectedChannelId: MutableState<Int>,
    radioError: MutableState<String>,
    radioMessage: MutableState<String>,
    hasMicPermission: MutableState<Boolean>,
) {
    // Without the permission this call asks for it and returns, so no take ever begins in the same
    // press that triggers the request.
    if (!hasMicPermission.value) {
        radioError.value = "Microphone permission is required to talk."
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // A press while a take is recording or still uploading is ignored, so two takes never overlap.
    if (recording.value || uploading.value) return
    radioError.value = ""
    recorder.start()
        .onSuccess {
            recording.value = true
            radioMessage.value = "Transmitting on channel ${selectedChannelId.value}..."
        }
        .onFailure { radioError.value = it.message ?: "Unable to start the microphone." }
}

/** Stops the take and uploads it to the selected channel. */
internal fun finishTransmit(
    recorder: NativePttRecorder,
    recording: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
    selectedChannelId: MutableState<Int>,
    radioError: MutableState<String>,
    radioMessage: MutableState<String>,
    scope: CoroutineScope,
    session: LoginSession,
) {
    if (!recording.value) return
    // recording is cleared before stopping, so a second release or a failed stop cannot reach the
    // upload twice.
    recording.value = false
    val (file, durationMs) = recorder.stop().getOrElse {
        radioError.value = it.message ?: "Radio recording failed."
        return
    }
    // uploading stays true until the coroutine ends, which makes beginTransmit ignore presses
    // during the upload.
    uploading.value = true
    radioMessage.value = "Sending transmission..."
    scope.launch {
        uploadPttTransmission(session.token, selectedChannelId.value, file, durationMs)
            .onSuccess { radioMessage.value = "Transmission sent." }
            .onFailure {
                radioMessage.value = ""
                radioError.value = it.message ?: "Unable to send transmission."
            }
        // The recorded file is deleted after the upload whether it succeeded or failed.
        file.delete()
        uploading.value = false
    }
}
