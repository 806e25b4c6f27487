/*
 * Posts an "onscene" action for one call. It reloads the calls on success, stores the error text
 * on failure, and always clears the busy flag.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun markOnSceneAction(
    session: LoginSession,
    call: SdpCall,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    initialCallId: Int?,
    calls: MutableState<List<SdpCall>>,
    selected: MutableState<SdpCall?>,
    actionBusy: MutableState<Boolean>
) {
    val result = postCallAction(session.token, call.id, "onscene")
    if (result.isSuccess) refreshCalls(scope, loading, error, session, initialCallId, calls, selected)
    // An exception without a message falls back to this fixed text.
    result.exceptionOrNull()?.let { error.value = it.message ?: "Unable to mark on scene." }
    actionBusy.value = false
}
