/*
 * Patrol tab: with no active tour it lists route options to start one, and with a tour it lists
 * checkpoints and offers QR, typed-code and NFC checkpoint scans plus ending the patrol. Data
 * comes in through refreshPatrol, and the same tour, route and selection states are handed by
 * reference to every action function. Three separate busy flags guard their own buttons, and
 * scanning is shared by QR, NFC and typed codes.
 */
package com.talvaren.securedutypro

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

@Composable
internal fun PatrolScreen(session: LoginSession) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val patrol = remember { mutableStateOf<PatrolState?>(null) }
    val routes = remember { mutableStateOf(emptyList<PatrolRouteOption>()) }
    val selectedRouteId = remember { mutableStateOf<Int?>(null) }
    val starting = remember { mutableStateOf(false) }
    val scanning = remember { mutableStateOf(false) }
    val ending = remember { mutableStateOf(false) }
    val scanMessage = remember { mutableStateOf("") }
    val debugCode = remember { mutableStateOf("") }
    val showDebugCode = remember { mutableStateOf(false) }
    // Cancelling the scanner yields null contents, which only clears the scanning flag set by the
    // Scan QR button; a read code goes to scanQrCheckpoint on the screen's scope.
    val qrLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents
        if (text == null) scanning.value = false
        else scope.launch { scanQrCheckpoint(session, text, scanMessage, scope, loading, error, patrol, routes, selectedRouteId, scanning) }
    }
    // Loads once per session token.
    LaunchedEffect(session.token) { refreshPatrol(scope, loading, error, session, patrol, routes, selectedRouteId) }
    // A tag read by MainActivity is scanned while a patrol is active, then taken off the bus.
    LaunchedEffect(NfcScanBus.code, patrol.value?.id) {
        // Keyed on the bus code and the tour id, so a tag read before any tour exists stays on the
        // bus and is scanned once a tour appears.
        val code = NfcScanBus.code ?: return@LaunchedEffect
        if (patrol.value == null) return@LaunchedEffect
        NfcScanBus.code = null
        // On the screen's scope: clearing the bus restarts this effect.
        scope.runBusy(scanning, error) { scanQrCheckpoint(session, code, scanMessage, scope, loading, error, patrol, routes, selectedRouteId, scanning, "nfc") }
    }
    ErrorLine(error)
    if (scanMessage.value.isNotEmpty()) Text(scanMessage.value, color = Color(0xFF1B5E20))
    if (loading.value) Text("Loading...")
    val active = patrol.value
    if (active == null) {
        Text("Patrol routes", style = MaterialTheme.typography.titleMedium)
        routes.value.forEach { route ->
            Row(Modifier.selectable(selectedRouteId.value == route.id) { selectedRouteId.value = route.id }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = selectedRouteId.value == route.id, onClick = null)
                Text("${route.name} (${route.stopCount} stops)")
            }
        }
        // Start patrol is enabled only when the selected id matches a listed route.
        val route = routes.value.firstOrNull { it.id == selectedRouteId.value }
        Button(
            onClick = {
                scope.runBusy(starting, error) { startSelectedPatrol(session, route!!, scope, loading, error, patrol, routes, selectedRouteId, starting) }
            },
            enabled = route != null && !starting.value,
        ) { Text("Start patrol") }
        return
    }
    Text("Patrol started ${active.startedAt}", style = MaterialTheme.typography.titleMedium)
    // Checkpoints are drawn in PatrolCheckpointComparator's order, not in the order the server
    // sent them.
    active.checkpoints.sortedWith(PatrolCheckpointComparator()).forEach { checkpoint ->
        Text(
            "${checkpoint.sequence}. ${checkpoint.name} — ${if (checkpoint.hit) "done" else "pending"}",
            color = if (checkpoint.hit) Color(0xFF1B5E20) else Color.Unspecified,
        )
        if (checkpoint.notes.isNotBlank()) Text(checkpoint.notes, style = MaterialTheme.typography.bodySmall)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = {
                scanning.value = true
                error.value = ""
                qrLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("Scan the checkpoint QR code"))
            },
            enabled = !scanning.value,
        ) { Text("Scan QR") }
        // Toggles the typed-code form on and off.
        OutlinedButton(onClick = { showDebugCode.value = !showDebugCode.value }) { Text("Enter code") }
    }
    Text("Or hold an NFC checkpoint tag to the phone.")
    if (showDebugCode.value) {
        Field("Checkpoint code", debugCode)
        Button(
            onClick = {
                scope.runBusy(scanning, error) {
                    submitManualCheckpoint(session, debugCode, scanMessage, showDebugCode, scope, loading, error, patrol, routes, selectedRouteId, scanning)
                }
            },
            enabled = debugCode.value.isNotBlank() && !scanning.value,
        ) { Text("Submit code") }
    }
    Button(
        onClick = {
            scope.runBusy(ending, error) { endPatrolFromScreen(session, patrol, error, ending, scope, loading, routes, selectedRouteId) }
        },
        enabled = !ending.value,
    ) { Text("End patrol") }
}
