/*
 * Checks the entered company code, username and PIN. On success it persists the session and
 * publishes it. On failure it shows one generic message and empties the PIN.
 */
package com.talvaren.securedutypro

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loginAction(
    companyCode: MutableState<String>,
    username: MutableState<String>,
    pin: MutableState<String>,
    isLoading: MutableState<Boolean>,
    context: Context,
    session: MutableState<LoginSession?>,
    errorMessage: MutableState<String>
) {
    val result = loginWithPin(
        companyCode.value,
        username.value,
        pin.value
    )
    // Loading ends before either outcome is handled.
    isLoading.value = false
    if (result.isSuccess) {
        // getOrThrow cannot throw here, because success was just checked.
        val loginSession = result.getOrThrow()
        loginSession.persist(context)
        session.value = loginSession
    }
    if (result.exceptionOrNull() != null) {
        // The exception's own text is discarded, so every failure shows this same message.
        errorMessage.value = "Invalid company, username, or PIN."
        pin.value = ""
    }
}
