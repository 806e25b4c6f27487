/*
 * Starts a patrol on the chosen route through startPatrol, using its siteId and id, then calls
 * refreshPatrol on success or writes the failure text to error.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun startSelectedPatrol(
    session: LoginSession,
    route: PatrolRouteOption,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    patrol: MutableState<PatrolState?>,
    routes: MutableState<List<PatrolRouteOption>>,
    selectedRouteId: MutableState<Int?>,
    starting: MutableState<Boolean>,
) {
    startPatrol(session.token, route.siteId, route.id)
        .onSuccess { refreshPatrol(scope, loading, error, session, patrol, routes, selectedRouteId) }
        .onFailure { error.value = it.message ?: "Unable to start patrol." }
    // This runs after either branch, so starting is reset whether or not the start succeeded.
    starting.value = false
}
