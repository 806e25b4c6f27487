/*
 * Posts a "clear" action with a fixed note for one call. On success it drops the selection and
 * then reloads the calls. On failure it stores the error text.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun clearCallAction(
    session: LoginSession,
    call: SdpCall,
    selected: MutableState<SdpCall?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    initialCallId: Int?,
    calls: MutableState<List<SdpCall>>,
    actionBusy: MutableState<Boolean>
) {
    val result = postCallAction(session.token, call.id, "clear", "Cleared by unit")
    if (result.isSuccess) {
        // The selection is emptied first, so refreshCalls receives selected as null.
        selected.value = null
        refreshCalls(scope, loading, error, session, initialCallId, calls, selected)
    }
    result.exceptionOrNull()?.let { error.value = it.message ?: "Unable to clear call." }
    // The busy flag is cleared whether the post succeeded or failed.
    actionBusy.value = false
}
