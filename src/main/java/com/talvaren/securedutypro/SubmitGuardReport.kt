/*
 * Sends the report form's current field values to createGuardReport and updates the form's states
 * with the result. On success it shows the new report number, clears the free-text fields, closes
 * the new-report form and refreshes the list. On failure it shows the error message. submitting is
 * reset after either outcome.
 */
package com.talvaren.securedutypro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitGuardReport(
    session: LoginSession,
    reportType: MutableState<String>,
    category: MutableState<String>,
    narrative: MutableState<String>,
    whoText: MutableState<String>,
    whatText: MutableState<String>,
    whereText: MutableState<String>,
    actionsText: MutableState<String>,
    success: MutableState<String>,
    showNewReport: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    reports: MutableState<List<SdpReport>>,
    submitting: MutableState<Boolean>
) {
    createGuardReport(
        session.token,
        reportType.value,
        category.value,
        narrative.value,
        whoText.value,
        whatText.value,
        whereText.value,
        actionsText.value
    )
        .onSuccess {
            success.value = "Report #${it} submitted."
            // Report type and category are kept, so the next report starts with the same
            // selections.
            narrative.value = ""
            whoText.value = ""
            whatText.value = ""
            whereText.value = ""
            actionsText.value = ""
            showNewReport.value = false
            refreshReports(scope, loading, error, session, reports)
        }
        .onFailure { error.value = it.message ?: "Unable to submit report." }
    submitting.value = false
}
