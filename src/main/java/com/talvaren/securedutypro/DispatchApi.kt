/*
 * Wraps the dispatch server's JSON HTTP endpoints as suspend functions that return Result, and
 * keeps the signed-in session in private shared preferences. Every call goes through api, which
 * runs on the IO dispatcher, adds a bearer token when one is given, posts a body when one is given
 * and otherwise sends a GET, and hands the parsed JSON object to a parser for that endpoint. The
 * refresh helper turns such a load into a coroutine that toggles a loading flag and writes either
 * the parsed data into Compose state or the failure's message into an error state. The small JSON
 * helpers map JSON null to Kotlin null and a missing array to an empty list.
 */
package com.talvaren.securedutypro

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The dispatch server that the app and RadioForegroundService talk to. The JVM system property
 * securedutypro.apiBase points both at another server, such as the stub in stubs/.
 */
internal fun apiBase(): String = System.getProperty("securedutypro.apiBase") ?: "https://dispatch-api.example"

/**
 * One client is shared by every request, so its connection pool and threads are reused across
 * calls.
 */
private val http = OkHttpClient()
/**
 * Preferences file and key under which persist stores the session as one JSON string;
 * restoreLoginSession reads the same key and forgetLoginSession clears the whole file.
 */
private const val SESSION_PREFS = "securedutypro_session"
private const val PREF_SESSION = "session"

/** Sends one request; a non-2xx answer becomes a failure carrying the server's error text. */
private suspend fun <T> api(
    token: String?,
    path: String,
    body: RequestBody? = null,
    parse: (JSONObject) -> T,
): Result<T> = withContext(Dispatchers.IO) {
    // Anything thrown inside is caught and returned as a failed Result instead of propagating:
    // network errors, a malformed body, a required field missing in parse, or the error raised
    // below.
    runCatching {
        // apiBase is read on every call, so a changed system property takes effect on the next
        // request; path is appended as is, including any query string.
        val request = Request.Builder().url(apiBase() + path).apply {
            token?.let { header("Authorization", "Bearer $it") }
            // With no body the builder keeps its default GET method; any body, even an empty JSON
            // object, makes the request a POST.
            body?.let { post(it) }
        }.build()
        // use closes the response and releases its connection whether parse succeeds or throws.
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or whitespace-only body is treated as an empty object, so endpoints that
            // answer with no content still reach parse; a non-JSON body throws here and becomes a
            // failure, even when the status is an error.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (!response.isSuccessful) {
                // The server's error field is preferred; when it is absent or blank the message
                // falls back to the status, so a 503 with an empty body gives Server error 503.
                throw IOException(json.optString("error").ifBlank { "Server error ${response.code}." })
            }
            parse(json)
        }
    }
}

/**
 * Serialises the object as a request body with the application/json media type.
 */
private fun JSONObject.toBody(): RequestBody = toString().toRequestBody("application/json".toMediaType())

/**
 * isNull is true both for a missing key and for JSON null, so either gives null; any other value
 * is returned as optString's text.
 */
private fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name)

/**
 * Same null rule as text; a present value that is not a number reads as optInt's default of 0.
 */
private fun JSONObject.number(name: String): Int? = if (isNull(name)) null else optInt(name)

/**
 * A missing array gives an empty list; every element must be an object, or getJSONObject throws
 * and the enclosing api call fails.
 */
private fun <T> JSONArray?.items(parse: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { parse(getJSONObject(it)) }

/** Runs [load] on [scope] with [loading] set, and puts a failure's message into [error]. */
private fun <T> refresh(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    load: suspend () -> Result<T>,
    fill: (T) -> Unit,
) {
    // Launched on the caller's scope, so the load is cancelled together with that scope.
    scope.launch {
        loading.value = true
        // The error state is only written on failure and never cleared here, so an earlier message
        // stays shown after a later success unless the caller resets it.
        load().onSuccess(fill).onFailure { error.value = it.message ?: "Unable to load." }
        loading.value = false
    }
}

/**
 * No token is sent because there is no session yet; a successful reply is turned into a session by
 * sessionFromJson.
 */
internal suspend fun loginWithPin(companyCode: String, username: String, pin: String): Result<LoginSession> =
    api(
        null,
        "/api/auth/pin-login",
        JSONObject().put("company_code", companyCode).put("username", username).put("pin", pin).toBody(),
        ::sessionFromJson,
    )

/**
 * token, user_id and tenant_id are required and throw when missing; client_id may be null and the
 * other strings default to empty. The same parser reads both the login reply and the persisted
 * copy, so the keys written by persist must match these.
 */
private fun sessionFromJson(json: JSONObject) = LoginSession(
    token = json.getString("token"),
    role = json.optString("role"),
    userId = json.getInt("user_id"),
    tenantId = json.getInt("tenant_id"),
    clientId = json.number("client_id"),
    fullName = json.optString("full_name"),
    timezone = json.optString("timezone"),
    tenantName = json.optString("tenant_name"),
)

/**
 * Writes exactly the keys sessionFromJson reads; a null clientId is stored as JSON null so that
 * restoring maps it back to null. apply writes to disk asynchronously.
 */
internal fun LoginSession.persist(context: Context) {
    val json = JSONObject()
        .put("token", token).put("role", role).put("user_id", userId).put("tenant_id", tenantId)
        .put("client_id", clientId ?: JSONObject.NULL).put("full_name", fullName)
        .put("timezone", timezone).put("tenant_name", tenantName)
    context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().putString(PREF_SESSION, json.toString()).apply()
}

/**
 * Null when nothing is saved or when the saved JSON no longer parses into a session, so a corrupt
 * entry behaves like being signed out.
 */
internal fun restoreLoginSession(context: Context): LoginSession? =
    context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).getString(PREF_SESSION, null)
        ?.let { runCatching { sessionFromJson(JSONObject(it)) }.getOrNull() }

/**
 * Clears every key in the session preferences file, not only the session entry.
 */
internal fun forgetLoginSession(context: Context) {
    context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
}

/**
 * A GET with the token; assignment, current call and active tour are each an optional nested
 * object, and when one is absent every field derived from it is null.
 */
internal suspend fun loadBootstrap(token: String): Result<GuardBootstrap> = api(token, "/api/guard/bootstrap", null) { json ->
    val assignment = json.optJSONObject("assignment")
    val call = json.optJSONObject("current_call")
    val tour = json.optJSONObject("active_tour")
    // Display strings are built with optString, so a missing sub-field shows as empty text: an
    // assignment with position Guard and site Lobby but no times gives "Guard at Lobby,  to ".
    GuardBootstrap(
        onDuty = json.optBoolean("on_duty", false),
        timeEntryId = json.number("time_entry_id"),
        clockInAt = json.text("clock_in_at"),
        siteName = json.text("site_name"),
        assignmentText = assignment?.let {
            "${it.optString("position")} at ${it.optString("site_name")}, ${it.optString("start_at")} to ${it.optString("end_at")}"
        },
        assignmentId = assignment?.number("id"),
        assignmentSiteId = assignment?.number("site_id"),
        assignmentSiteName = assignment?.text("site_name"),
        assignmentPosition = assignment?.text("position"),
        assignmentStart = assignment?.text("start_at"),
        assignmentEnd = assignment?.text("end_at"),
        currentCallId = call?.number("id"),
        currentCallText = call?.let {
            "${it.optString("call_number")} · ${it.optString("priority")} · ${it.optString("incident_label")} · ${it.optString("location_text")}"
        },
        activeTourText = tour?.let {
            "${it.optString("route_name")}: ${it.optInt("hit_count")} of ${it.optInt("expected_count")} checkpoints"
        },
    )
}

/**
 * Posts the chosen site and route; the reply is ignored and only success or failure is reported.
 */
internal suspend fun startPatrol(token: String, siteId: Int, routeId: Int): Result<Unit> =
    api(token, "/api/guard/patrol/start", JSONObject().put("site_id", siteId).put("route_id", routeId).toBody()) {}

/**
 * An empty JSON object is sent because only a body makes api issue a POST; the tour id travels in
 * the path.
 */
internal suspend fun endPatrol(token: String, tourId: Int): Result<Unit> =
    api(token, "/api/guard/patrol/$tourId/end", JSONObject().toBody()) {}

/**
 * code and source are passed through unchanged; hitCount and expectedCount stay null when the
 * server sends no value for them.
 */
internal suspend fun scanCheckpointCode(token: String, code: String, source: String): Result<CheckpointScanResult> =
    api(token, "/api/guard/checkpoints/scan", JSONObject().put("code", code).put("source", source).toBody()) {
        CheckpointScanResult(
            checkpointName = it.optString("checkpoint_name"),
            geoState = it.optString("geo_state"),
            tourHit = it.optBoolean("tour_hit"),
            alreadyHit = it.optBoolean("already_hit"),
            hitCount = it.number("hit_count"),
            expectedCount = it.number("expected_count"),
        )
    }

/**
 * Loads the active tour and the route options in one request and writes them into the three
 * Compose states through refresh.
 */
internal fun refreshPatrol(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    session: LoginSession,
    patrol: MutableState<PatrolState?>,
    routes: MutableState<List<PatrolRouteOption>>,
    selectedRouteId: MutableState<Int?>,
) = refresh(scope, loading, error, {
    // The parser returns a pair of the tour, null when the tour key is missing or null, and the
    // list of route options.
    api(session.token, "/api/guard/patrol") { json ->
        val tour = json.optJSONObject("tour")?.let { t ->
            PatrolState(
                id = t.getInt("id"),
                siteId = t.optInt("site_id"),
                startedAt = t.optString("started_at"),
                checkpoints = t.optJSONArray("checkpoints").items {
                    // Checkpoint ids are required; a missing sequence defaults to 0 and a missing
                    // hit flag to false.
                    PatrolCheckpoint(it.getInt("id"), it.optString("name"), it.optString("notes"), it.optBoolean("hit"), it.optInt("sequence"))
                },
            )
        }
        tour to json.optJSONArray("routes").items {
            PatrolRouteOption(it.getInt("id"), it.optInt("site_id"), it.optString("name"), it.optInt("stop_count"))
        }
    }
}) { (tour, options) ->
    patrol.value = tour
    routes.value = options
    // Keeps the chosen route while it is still offered, otherwise selects the first route, or null
    // when there are none; with routes 4 and 7 and a selection of 9, route 4 becomes selected.
    if (options.none { it.id == selectedRouteId.value }) selectedRouteId.value = options.firstOrNull()?.id
}

/**
 * Posts the seven form fields and returns the new report's id; a reply without an id fails.
 */
internal suspend fun createGuardReport(
    token: String,
    reportType: String,
    category: String,
    narrative: String,
    who: String,
    what: String,
    where: String,
    actions: String,
): Result<Int> = api(
    token,
    "/api/guard/reports",
    JSONObject().put("report_type", reportType).put("category", category).put("narrative", narrative)
        .put("who", who).put("what", what).put("where", where).put("actions", actions).toBody(),
) { it.getInt("id") }

/**
 * Replaces the whole report list on each success; the fields map positionally onto SdpReport's
 * constructor, so their order must follow it.
 */
internal fun refreshReports(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    session: LoginSession,
    reports: MutableState<List<SdpReport>>,
) = refresh(scope, loading, error, {
    api(session.token, "/api/guard/reports") { json ->
        json.optJSONArray("reports").items {
            SdpReport(
                it.getInt("id"), it.optString("report_type"), it.optString("category"), it.optString("narrative"),
                it.optString("status"), it.optString("site_name"), it.optString("occurred_at"), it.optString("case_number"),
            )
        }
    }
}) { reports.value = it }

/**
 * action becomes a path segment after the call id; a null note is sent as JSON null rather than
 * being left out.
 */
internal suspend fun postCallAction(token: String, callId: Int, action: String, note: String? = null): Result<Unit> =
    api(token, "/api/mdt/calls/$callId/$action", JSONObject().put("note", note ?: JSONObject.NULL).toBody()) {}

internal fun refreshCalls(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    session: LoginSession,
    initialCallId: Int?,
    calls: MutableState<List<SdpCall>>,
    selected: MutableState<SdpCall?>,
) = refresh(scope, loading, error, {
    api(session.token, "/api/mdt/calls") { json ->
        json.optJSONArray("calls").items {
            SdpCall(
                it.getInt("id"), it.optString("call_number"), it.optString("priority"), it.optString("status"),
                it.optString("incident"), it.optString("location"), it.optString("narrative"), it.optString("units"),
            )
        }
    }
}) { list ->
    calls.value = list
    // The selection follows its call's new data; with none, the bootstrap's current call is selected.
    selected.value = list.firstOrNull { it.id == (selected.value?.id ?: initialCallId) }
}

/**
 * Posts the message text; the reply body is ignored.
 */
internal suspend fun sendMessage(token: String, body: String): Result<Unit> =
    api(token, "/api/mdt/messages", JSONObject().put("body", body).toBody()) {}

internal fun refreshMessages(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    session: LoginSession,
    messages: MutableState<List<SdpMessage>>,
) = refresh(scope, loading, error, {
    api(session.token, "/api/mdt/messages") { json ->
        json.optJSONArray("messages").items {
            // read_at is read with text, so an unread message carries null instead of an empty
            // string.
            SdpMessage(it.getInt("id"), it.optString("direction"), it.optString("kind"), it.optString("body"), it.optString("created_at"), it.text("read_at"))
        }
    }
}) { messages.value = it }

/**
 * Gives an empty list when the reply has no channels array.
 */
internal suspend fun loadPttChannels(token: String): Result<List<PttChannel>> = api(token, "/api/ptt/channels") { json ->
    json.optJSONArray("channels").items { PttChannel(it.getInt("id"), it.optString("kind"), it.optString("name")) }
}

/**
 * Only the channel id varies; the time window and the count limit are fixed in the query string.
 */
internal suspend fun loadPttHistory(token: String, channelId: Int): Result<List<PttTransmission>> =
    api(token, "/api/ptt/history?minutes=10&limit=20&channel_id=$channelId") { json ->
        json.optJSONArray("transmissions").items {
            PttTransmission(it.getInt("id"), it.optInt("channel_id"), it.optString("speaker"), it.optBoolean("mine"), it.optBoolean("all_call"))
        }
    }

/**
 * Sends the recording as multipart form data with the channel id and duration as text parts; the
 * audio part keeps the file's own name and is labelled audio/mp4, and having a body makes api POST
 * it.
 */
internal suspend fun uploadPttTransmission(token: String, channelId: Int, file: File, durationMs: Long): Result<Unit> =
    api(
        token,
        "/api/ptt/tx",
        MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("channel_id", channelId.toString())
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("audio", file.name, file.asRequestBody("audio/mp4".toMediaType()))
            .build(),
    ) {}
