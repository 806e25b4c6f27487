/*
 * Submits a typed checkpoint code, trimmed and tagged "manual", through scanCheckpointCode, and
 * builds the same three-way message as a QR scan. On success it empties the code field, hides the
 * entry and calls refreshPatrol. On failure the typed input is kept and the error text is shown.
 * The scanning flag is reset in both cases.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitManualCheckpoint(
    session: LoginSession,
    debugCode: MutableState<String>,
    scanMessage: MutableState<String>,
    showDebugCode: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    patrol: MutableState<PatrolState?>,
    routes: MutableState<List<PatrolRouteOption>>,
    selectedRouteId: MutableState<Int?>,
    scanning: MutableState<Boolean>,
) {
    // A code typed as " A12 " is sent as "A12".
    scanCheckpointCode(session.token, debugCode.value.trim(), "manual")
        .onSuccess { result ->
            scanMessage.value =
                if (result.alreadyHit) "${result.checkpointName}: already completed."
                else if (result.tourHit) "${result.checkpointName}: checkpoint completed."
                else "${result.checkpointName}: visit recorded."
            debugCode.value = ""
            showDebugCode.value = false
            refreshPatrol(scope, loading, error, session, patrol, routes, selectedRouteId)
        }
        .onFailure { error.value = it.message ?: "Checkpoint test failed." }
    scanning.value = false
}
