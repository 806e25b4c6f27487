/*
 * Root of the Compose UI: MainApp restores a saved session and shows either the sign-in form or
 * the signed-in shell. The shell loads duty status, asks for Bluetooth and notification
 * permissions, keeps RadioForegroundService configured with the current token and selected
 * channel, and routes hardware PTT key presses into the radio state's transmit functions. A tab
 * row picks one of six screens, which share the session and, for calls, the bootstrap's current
 * call id. Signing out clears the stored session, sends the stop action to the service and drops
 * the session state, which brings back the sign-in form.
 */
package com.talvaren.securedutypro

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * Tab order matters: SignedInApp maps each index to its screen, and the last index, or anything
 * above it, falls to the radio screen.
 */
private val TABS = listOf("Duty", "Patrol", "Calls", "Messages", "Reports", "Radio")

@Composable
fun MainApp() {
    val context = LocalContext.current
    // Restored from preferences only when first composed; LoginScreen and sign-out write this
    // state, and that change alone switches between the two screens.
    val session = remember { mutableStateOf(restoreLoginSession(context)) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            val current = session.value
            if (current == null) LoginScreen(session) else SignedInApp(current, session)
        }
    }
}

private fun hasPermission(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Starts RadioForegroundService, or points it at another token or channel. */
private fun configureRadio(context: Context, token: String, channelId: Int) {
    // Always sends ACTION_CONFIGURE with the token and channel extras, so the same call both
    // starts the service and retargets one that is already running.
    val intent = Intent(context, RadioForegroundService::class.java)
        .setAction(RadioForegroundService.ACTION_CONFIGURE)
        .putExtra(RadioForegroundService.EXTRA_TOKEN, token)
        .putExtra(RadioForegroundService.EXTRA_CHANNEL_ID, channelId)
    ContextCompat.startForegroundService(context, intent)
}

@Composable
internal fun ErrorLine(error: MutableState<String>) {
    // An empty string means no error, so setting the state to empty hides the line.
    if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun Field(label: String, state: MutableState<String>, modifier: Modifier = Modifier.fillMaxWidth()) =
    OutlinedTextField(state.value, { state.value = it }, modifier, label = { Text(label) })

@Composable
private fun LoginScreen(session: MutableState<LoginSession?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val companyCode = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("SecureDutyPro", style = MaterialTheme.typography.headlineMedium)
        Text("Guard sign-in")
        Field("Company code", companyCode)
        Field("Username", username)
        // The PIN field masks its input and asks for a numeric password keyboard.
        OutlinedTextField(
            pin.value, { pin.value = it }, Modifier.fillMaxWidth(),
            label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        ErrorLine(errorMessage)
        // runBusy clears the old error and disables the button, whose label shows progress while
        // isLoading is true; loginAction receives the form states and the session state.
        Button(
            onClick = { scope.runBusy(isLoading, errorMessage) { loginAction(companyCode, username, pin, isLoading, context, session, errorMessage) } },
            enabled = !isLoading.value,
        ) { Text(if (isLoading.value) "Signing in..." else "Sign in") }
    }
}

@Composable
private fun SignedInApp(current: LoginSession, session: MutableState<LoginSession?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tab = remember { mutableIntStateOf(0) }
    val bootstrap = remember { mutableStateOf<GuardBootstrap?>(null) }
    val dutyError = remember { mutableStateOf("") }
    // The recorder and the starting microphone permission are captured once; later grants reach
    // hasMicPermission through micPermissionLauncher.
    val radio = remember { RadioState(NativePttRecorder(context), hasPermission(context, Manifest.permission.RECORD_AUDIO)) }
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        radio.hasMicPermission.value = it
    }
    // The service is configured after the dialog whatever the answers were, so the radio starts
    // even with some permissions denied.
    val radioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        configureRadio(context, current.token, radio.selectedChannelId.value)
    }
    // Shared by the first load and the Duty tab's Refresh button; it clears the old error first
    // and keeps the previous bootstrap when a load fails.
    val loadDuty: () -> Unit = {
        dutyError.value = ""
        scope.launch {
            loadBootstrap(current.token).onSuccess { bootstrap.value = it }.onFailure { dutyError.value = it.message ?: "Unable to load duty status." }
        }
    }
    LaunchedEffect(current.token) {
        loadDuty()
        // The service's accessories need Bluetooth; its status shows in a notification.
        val needed = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)
        // Asks only when at least one permission is missing, and then asks for all three together.
        if (needed.any { !hasPermission(context, it) }) radioPermissionLauncher.launch(needed)
    }
    // Reconfigures the service on the first composition and whenever the token or the selected
    // channel changes.
    LaunchedEffect(current.token, radio.selectedChannelId.value) {
        configureRadio(context, current.token, radio.selectedChannelId.value)
    }
    // A hardware PTT key (MainActivity) talks on the selected channel like the on-screen button.
    LaunchedEffect(PrymePttBus.pressed) {
        with(radio) {
            if (PrymePttBus.pressed) {
                beginTransmit(micPermissionLauncher, recorder, recording, uploading, selectedChannelId, radioError, radioMessage, hasMicPermission)
            } else {
                finishTransmit(recorder, recording, uploading, selectedChannelId, radioError, radioMessage, scope, current)
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text(current.fullName, style = MaterialTheme.typography.titleMedium)
                Text(current.tenantName)
            }
            // The stored session is removed and the service told to stop before the state is set
            // to null, which recomposes MainApp into the sign-in form.
            OutlinedButton(onClick = {
                forgetLoginSession(context)
                context.startService(Intent(context, RadioForegroundService::class.java).setAction(RadioForegroundService.ACTION_STOP))
                session.value = null
            }) { Text("Sign out") }
        }
        PrimaryScrollableTabRow(selectedTabIndex = tab.intValue) {
            TABS.forEachIndexed { index, name ->
                Tab(selected = tab.intValue == index, onClick = { tab.intValue = index }, text = { Text(name) })
            }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tab switch removes the old screen from composition, so its remembered state and
            // effects are discarded and it loads again when revisited.
            when (tab.intValue) {
                0 -> DutyScreen(bootstrap.value, dutyError, loadDuty)
                1 -> PatrolScreen(current)
                // Until the bootstrap arrives this id is null, so the calls screen starts without
                // a preselected call.
                2 -> CallsScreen(current, bootstrap.value?.currentCallId)
                3 -> MessagesScreen(current)
                4 -> ReportsScreen(current)
                else -> RadioScreen(current, radio, micPermissionLauncher)
            }
        }
    }
}

@Composable
private fun DutyScreen(bootstrap: GuardBootstrap?, error: MutableState<String>, reload: () -> Unit) {
    val context = LocalContext.current
    val gpsStatus = remember { mutableStateOf("Location permission required") }
    // Read from the system once, then updated by the permission dialog's answer.
    val hasLocation = remember { mutableStateOf(hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) }
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasLocation.value = it }
    // Asks for location once per visit to the tab, only when it is not already granted.
    LaunchedEffect(Unit) { if (!hasLocation.value) locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
    // Keyed on the permission flag, so updates start as soon as permission is granted; the
    // returned object is disposed when the tab leaves composition or the flag changes.
    DisposableEffect(hasLocation.value) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Without permission or a location service nothing is registered and the status text stays
        // as it was.
        if (!hasLocation.value || locationManager == null) return@DisposableEffect GpsStatusNoopDisposable()
        val listener = GpsStatusListener(gpsStatus)
        gpsStatus.value = "Waiting for GPS fix..."
        // Requests GPS-provider updates with a 5000 ms minimum interval and no minimum distance,
        // delivered on the main looper so the listener can write Compose state.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 0f, listener, Looper.getMainLooper())
        GpsStatusDisposable(locationManager, listener)
    }
    ErrorLine(error)
    // Duty details only appear once the first bootstrap has arrived, and each optional line is
    // skipped when its field is null.
    if (bootstrap != null) {
        Text(
            if (bootstrap.onDuty) "On duty" else "Off duty",
            color = if (bootstrap.onDuty) Color(0xFF1B5E20) else Color(0xFFB71C1C),
            style = MaterialTheme.typography.titleLarge,
        )
        bootstrap.siteName?.let { Text("Site: $it") }
        bootstrap.clockInAt?.let { Text("Clocked in: $it") }
        bootstrap.assignmentText?.let { Text("Assignment: $it") }
        bootstrap.currentCallText?.let { Text("Current call: $it") }
        bootstrap.activeTourText?.let { Text("Active patrol: $it") }
    }
    Text("GPS: ${gpsStatus.value}")
    OutlinedButton(onClick = reload) { Text("Refresh") }
}
