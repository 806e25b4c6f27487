/*
 * Ends the patrol held in patrol via endPatrol, clearing that state and calling refreshPatrol on
 * success or writing the failure text to error; ending is reset on every path.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun endPatrolFromScreen(
    session: LoginSession,
    patrol: MutableState<PatrolState?>,
    error: MutableState<String>,
    ending: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    routes: MutableState<List<PatrolRouteOption>>,
    selectedRouteId: MutableState<Int?>,
) {
    val activePatrol = patrol.value
    // Without a patrol or an id, endPatrol is skipped and the message is shown instead.
    val tourId = activePatrol?.id ?: run {
        error.value = "No active patrol."
        ending.value = false
        return
    }
    endPatrol(session.token, tourId)
        .onSuccess {
            patrol.value = null
            refreshPatrol(scope, loading, error, session, patrol, routes, selectedRouteId)
        }
        .onFailure { error.value = it.message ?: "Unable to end patrol." }
    ending.value = false
}
