/*
 * Sends a scanned checkpoint value to scanCheckpointCode, turns the result into a one-line message
 * in scanMessage and calls refreshPatrol, or puts the failure text in error. The caller's scanning
 * flag is cleared only after the call returns, whatever the outcome.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun scanQrCheckpoint(
    session: LoginSession,
    rawValue: String,
    scanMessage: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    patrol: MutableState<PatrolState?>,
    routes: MutableState<List<PatrolRouteOption>>,
    selectedRouteId: MutableState<Int?>,
    scanning: MutableState<Boolean>,
    source: String = "qr",
) {
    // The scanned value is sent untrimmed and tagged with its source: "qr", or "nfc" for a tag.
    // alreadyHit is checked before tourHit.
    scanCheckpointCode(session.token, rawValue, source)
        .onSuccess { result ->
            scanMessage.value =
                if (result.alreadyHit) "${result.checkpointName}: already completed."
                else if (result.tourHit) "${result.checkpointName}: checkpoint completed."
                else "${result.checkpointName}: visit recorded."
            // The refresh runs only on success, so a failed scan leaves the current patrol state
            // as it was.
            refreshPatrol(scope, loading, error, session, patrol, routes, selectedRouteId)
        }
        .onFailure { error.value = it.message ?: "Checkpoint scan failed." }
    scanning.value = false
}
