/*
 * Sends a message with the session token. On success it empties the draft and reloads the
 * messages. On failure it stores the error text. It clears the sending flag in both cases.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendMessageAction(
    session: LoginSession,
    messageToSend: String,
    draft: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    messages: MutableState<List<SdpMessage>>,
    sending: MutableState<Boolean>
) {
    val result = sendMessage(session.token, messageToSend)
    if (result.isSuccess) {
        // The text arrives separately as messageToSend, so the draft is emptied only after a
        // successful send.
        draft.value = ""
        refreshMessages(scope, loading, error, session, messages)
    }
    result.exceptionOrNull()?.let { error.value = it.message ?: "Unable to send message." }
    sending.value = false
}
