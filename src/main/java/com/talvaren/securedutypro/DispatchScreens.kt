/*
 * Compose screens for dispatch calls, messages to dispatch and guard reports. Each screen keeps
 * its own remembered states, starts its DispatchApi refresh function when it enters composition or
 * the session token changes, and hands button presses to action functions through runBusy. The
 * states are passed by reference into those actions, so the same list, selection, draft and view
 * states the screen renders are the ones the actions receive. Busy flags disable their buttons
 * while an action runs, so a second press cannot start the same action again.
 */
package com.talvaren.securedutypro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs [action] on [scope] with [busy] set; the action functions clear it themselves. */
internal fun CoroutineScope.runBusy(busy: MutableState<Boolean>, error: MutableState<String>, action: suspend () -> Unit) {
    // Set before launching so the button disables in the same frame as the press, and any old
    // error is cleared so only the new action's failure shows.
    busy.value = true
    error.value = ""
    // The coroutine belongs to scope, so it is cancelled with the composition that owns that
    // scope.
    launch { action() }
}

/**
 * Row card used by every list; selected only changes the background colour, and the whole card is
 * clickable, with a no-op default for rows that do nothing when tapped.
 */
@Composable
private fun Item(selected: Boolean = false, onClick: () -> Unit = {}, content: @Composable () -> Unit) = Card(
    Modifier.fillMaxWidth().clickable(onClick = onClick),
    colors = CardDefaults.cardColors(containerColor = if (selected) Color(0xFFB2DFDB) else Color(0xFFF1F1F1)),
) { Column(Modifier.padding(8.dp)) { content() } }

@Composable
internal fun CallsScreen(session: LoginSession, initialCallId: Int?) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val calls = remember { mutableStateOf(emptyList<SdpCall>()) }
    val selected = remember { mutableStateOf<SdpCall?>(null) }
    val actionBusy = remember { mutableStateOf(false) }
    // Keyed on the token, so the list loads once per session rather than on every recomposition;
    // initialCallId lets refreshCalls preselect the bootstrap's current call.
    LaunchedEffect(session.token) { refreshCalls(scope, loading, error, session, initialCallId, calls, selected) }
    ErrorLine(error)
    // The empty text waits for loading to finish, so it does not show before the first result
    // arrives.
    if (!loading.value && calls.value.isEmpty()) Text("No dispatch calls.")
    calls.value.forEach { call ->
        Item(selected.value?.id == call.id, { selected.value = call }) {
            Text("${call.callNumber} · ${call.priority} · ${call.status}", style = MaterialTheme.typography.titleSmall)
            Text(call.incident)
            Text(call.location)
        }
    }
    // With no selected call the screen ends after the list, so the details and action buttons only
    // exist for a selection.
    val call = selected.value ?: return
    Text("Call ${call.callNumber}", style = MaterialTheme.typography.titleMedium)
    Text(call.narrative)
    Text("Units: ${call.units.ifBlank { "none" }}")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // All three actions share actionBusy, so one running action disables the other two as
        // well; each is handed the call list and selection states along with the busy flag.
        Button(onClick = {
            scope.runBusy(actionBusy, error) { attachCallAction(session, call, scope, loading, error, initialCallId, calls, selected, actionBusy) }
        }, enabled = !actionBusy.value) { Text("Attach") }
        Button(onClick = {
            scope.runBusy(actionBusy, error) { markOnSceneAction(session, call, scope, loading, error, initialCallId, calls, selected, actionBusy) }
        }, enabled = !actionBusy.value) { Text("On scene") }
        Button(onClick = {
            scope.runBusy(actionBusy, error) { clearCallAction(session, call, selected, scope, loading, error, initialCallId, calls, actionBusy) }
        }, enabled = !actionBusy.value) { Text("Clear") }
    }
}

@Composable
internal fun MessagesScreen(session: LoginSession) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val messages = remember { mutableStateOf(emptyList<SdpMessage>()) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Messages load once per session token.
    LaunchedEffect(session.token) { refreshMessages(scope, loading, error, session, messages) }
    ErrorLine(error)
    messages.value.forEach { message ->
        Item {
            // Only the outbound direction reads as To dispatch, every other value as From
            // dispatch; a null readAt marks the message unread.
            Text(
                "${if (message.direction == "outbound") "To dispatch" else "From dispatch"} · ${message.createdAt}" +
                    if (message.readAt != null) " · read" else " · unread",
                style = MaterialTheme.typography.labelMedium,
            )
            Text(message.body)
        }
    }
    Field("Message to dispatch", draft)
    // The draft is trimmed at the moment of pressing, so surrounding spaces are not sent; the
    // button stays disabled for a blank draft or while a send is running.
    Button(onClick = {
        val text = draft.value.trim()
        scope.runBusy(sending, error) { sendMessageAction(session, text, draft, scope, loading, error, messages, sending) }
    }, enabled = draft.value.isNotBlank() && !sending.value) { Text("Send") }
}

@Composable
internal fun ReportsScreen(session: LoginSession) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val reports = remember { mutableStateOf(emptyList<SdpReport>()) }
    val showNewReport = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Seven text states kept in one list in the same order as the labels below; the label loop
    // binds fields by index, so both lists must keep the same length and order.
    val form = remember { List(7) { mutableStateOf("") } }
    // List destructuring only reaches component1 through component5, so the last two fields are
    // read by index.
    val (reportType, category, narrative, whoText, whatText) = form
    val whereText = form[5]
    val actionsText = form[6]
    LaunchedEffect(session.token) { refreshReports(scope, loading, error, session, reports) }
    ErrorLine(error)
    if (success.value.isNotEmpty()) Text(success.value, color = Color(0xFF1B5E20))
    // The report list and the new-report form never render together; showNewReport picks one, and
    // the early return ends the list branch.
    if (!showNewReport.value) {
        // Opening the form also clears any earlier success message.
        OutlinedButton(onClick = { showNewReport.value = true; success.value = "" }) { Text("New report") }
        reports.value.forEach { report ->
            Item {
                Text("${report.caseNumber} · ${report.reportType} · ${report.category}", style = MaterialTheme.typography.titleSmall)
                Text("${report.status} · ${report.siteName} · ${report.occurredAt}")
            }
        }
        return
    }
    listOf("Type", "Category", "Narrative", "Who", "What", "Where", "Actions taken").forEachIndexed { index, label ->
        Field(label, form[index])
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            scope.runBusy(submitting, error) {
                // The form fields are handed over as their states rather than as strings, together
                // with the success text, the form flag and the list states.
                submitGuardReport(
                    session, reportType, category, narrative, whoText, whatText, whereText, actionsText,
                    success, showNewReport, scope, loading, error, reports, submitting,
                )
            }
        }, enabled = !submitting.value) { Text("Submit report") }
        // Cancel only hides the form; typed fields keep their values for the next time it opens.
        OutlinedButton(onClick = { showNewReport.value = false }) { Text("Cancel") }
    }
}
