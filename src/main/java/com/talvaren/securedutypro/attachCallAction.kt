/*
 * Posts an "attach" action for one call using the session token. On success it reloads the call
 * list. On failure it stores the exception text. Either way it clears the busy flag.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun attachCallAction(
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
    val result = postCallAction(session.token, call.id, "attach")
    if (result.isSuccess) refreshCalls(scope, loading, error, session, initialCallId, calls, selected)
    // If the exception has no message, a fixed fallback text is shown instead.
    result.exceptionOrNull()?.let { error.value = it.message ?: "Unable to attach." }
    // This reset runs on both the success and failure paths.
    actionBusy.value = false
}
