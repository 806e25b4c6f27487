// STAND-IN: a small replacement for the SecureDutyPro dispatch server, which can't be had here.
// It keeps its state in memory, seeded from stubs/seed.json, and computes every answer from that
// state. It runs on its own (see README.md) or in-process for the app's tests, where the methods
// under "Dispatch-side events" make what a dispatcher or another unit would do.
package com.talvaren.securedutypro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubError(val status: Int, message: String) : Exception(message)

class DispatchStub(seed: JSONObject) {
    constructor(seedFile: File) : this(JSONObject(seedFile.readText()))

    val company: JSONObject = seed.getJSONObject("company")
    val guards = seed.getJSONArray("guards").objects()
    val sites = seed.getJSONArray("sites").objects()
    val routes = seed.getJSONArray("routes").objects()
    val channels = seed.getJSONArray("channels").objects()
    val calls = seed.getJSONArray("calls").objects()
    val messages = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()
    val tours = mutableListOf<JSONObject>()
    val visits = mutableListOf<JSONObject>()
    val transmissions = mutableListOf<JSONObject>()
    val audio = mutableMapOf<Int, ByteArray>()
    val panics = mutableListOf<JSONObject>()
    /** How many requests each path has had, so that a test can wait for a client's next poll. */
    val requests = mutableMapOf<String, Int>()
    private val tokens = mutableMapOf<String, JSONObject>()
    private var nextId = 1000
    private var server: HttpServer? = null

    init {
        seed.getJSONArray("messages").objects().forEach { addMessage(it.getInt("guard_id"), it.getString("direction"), it.getString("body")) }
        seed.getJSONArray("reports").objects().forEach { addReport(guard(it.getInt("guard_id")), it) }
    }

    /** Starts serving on 127.0.0.1:[port] (0 picks a free port) and returns the port. */
    fun start(port: Int): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() = server?.stop(0)

    // ---- Dispatch-side events ----

    /** Another unit, dispatch (no [senderId]) or a guard talks on [channelId]; returns the transmission's id. */
    @Synchronized
    fun transmit(channelId: Int, speaker: String, bytes: ByteArray, senderId: Int? = null): Int =
        addTransmission(channelId, senderId, speaker, bytes)

    /** Dispatch assigns a new call to [username]'s unit; returns the call's id. */
    @Synchronized
    fun dispatchCall(username: String, callNumber: String, incident: String, location: String): Int {
        val guard = guardNamed(username)
        val call = JSONObject().put("id", ++nextId).put("call_number", callNumber).put("priority", "P1")
            .put("incident", incident).put("location", location).put("narrative", "").put("site_id", guard.opt("site_id"))
            .put("status", "Dispatched").put("units", JSONArray().put(guard.getString("unit")))
        calls.add(call)
        guard.put("current_call_id", call.getInt("id"))
        return call.getInt("id")
    }

    @Synchronized
    fun messageFromDispatch(username: String, body: String) = addMessage(guardNamed(username).getInt("id"), "inbound", body)

    @Synchronized
    fun holdChannel(channelId: Int, held: Boolean) {
        channel(channelId).put("held", held)
    }

    @Synchronized
    fun setOnDuty(username: String, onDuty: Boolean) {
        guardNamed(username).put("on_duty", onDuty)
    }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { 200 to route(exchange) }
        } catch (e: StubError) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.message ?: e.javaClass.simpleName)
        }
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "audio/mp4" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        requests[path] = (requests[path] ?: 0) + 1
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val raw = exchange.requestBody.readBytes()
        val json = { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw)) }
        if (method == "POST" && path == "/api/auth/pin-login") return login(json())
        val guard = tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: throw StubError(401, "Not signed in.")
        val parts = path.trim('/').split("/")
        return when {
            method == "GET" && path == "/api/guard/bootstrap" -> bootstrap(guard)
            method == "GET" && path == "/api/guard/patrol" -> JSONObject()
                .put("tour", activeTour(guard)?.let { tourJson(it) } ?: JSONObject.NULL)
                .put("routes", JSONArray(routes.map {
                    JSONObject().put("id", it["id"]).put("site_id", it["site_id"]).put("name", it["name"])
                        .put("stop_count", it.getJSONArray("checkpoints").length())
                }))
            method == "POST" && path == "/api/guard/patrol/start" -> startTour(guard, json())
            method == "POST" && parts.size == 5 && path.startsWith("/api/guard/patrol/") && parts[4] == "end" -> endTour(guard, parts[3].toInt())
            method == "POST" && path == "/api/guard/checkpoints/scan" -> scan(guard, json())
            method == "GET" && path == "/api/guard/reports" ->
                JSONObject().put("reports", JSONArray(reports.filter { it["guard_id"] == guard["id"] }.reversed()))
            method == "POST" && path == "/api/guard/reports" -> addReport(guard, json()).let {
                JSONObject().put("id", it["id"]).put("case_number", it["case_number"])
            }
            method == "POST" && path == "/api/guard/panic" -> JSONObject().put("id", ++nextId).also {
                panics.add(JSONObject().put("id", it["id"]).put("guard_id", guard["id"]).put("at", Instant.now().toString()))
            }
            method == "GET" && path == "/api/mdt/calls" -> JSONObject().put("calls", JSONArray(calls.filter { it["status"] != "Closed" }.map(::callJson)))
            method == "POST" && parts.size == 5 && path.startsWith("/api/mdt/calls/") -> callAction(guard, parts[3].toInt(), parts[4])
            method == "GET" && path == "/api/mdt/messages" -> {
                // The listing shows each message as it was, then marks the inbound ones read.
                val mine = messages.filter { it["guard_id"] == guard["id"] }
                JSONObject().put("messages", JSONArray(mine.map { JSONObject(it.toString()) })).also {
                    mine.filter { it.isNull("read_at") }.forEach { it.put("read_at", Instant.now().toString()) }
                }
            }
            method == "GET" && path == "/api/mdt/messages/unread" -> JSONObject().put("unread",
                messages.count { it["guard_id"] == guard["id"] && it["direction"] == "inbound" && it.isNull("read_at") })
            method == "POST" && path == "/api/mdt/messages" -> {
                val body = json().optString("body").trim()
                if (body.isEmpty()) throw StubError(400, "Message is empty.")
                addMessage(guard.getInt("id"), "outbound", body)
            }
            method == "GET" && path == "/api/ptt/channels" -> JSONObject().put("channels", JSONArray(channels.map {
                JSONObject().put("id", it["id"]).put("kind", it["kind"]).put("name", it["name"])
            }))
            method == "GET" && path == "/api/ptt/history" -> history(guard, query)
            method == "GET" && parts.size == 4 && path.startsWith("/api/ptt/audio/") ->
                audio[parts[3].toInt()] ?: throw StubError(404, "No such transmission.")
            method == "POST" && path == "/api/ptt/tx" -> upload(guard, exchange.requestHeaders.getFirst("Content-Type").orEmpty(), raw)
            method == "GET" && path == "/api/ptt/air" -> JSONObject().put("emergency", JSONArray(
                channels.filter { it.optBoolean("held") }.map { JSONObject().put("channel_id", it["id"]) }
            ))
            else -> throw StubError(404, "No route for $method $path.")
        }
    }

    // ---- State ----

    private fun login(body: JSONObject): JSONObject {
        val guard = guards.firstOrNull { it["username"] == body.optString("username") }
        if (body.optString("company_code") != company.getString("code") || guard == null || guard["pin"] != body.optString("pin")) {
            throw StubError(401, "Invalid company, username, or PIN.")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = guard
        return JSONObject().put("token", token).put("role", guard["role"]).put("user_id", guard["id"])
            .put("tenant_id", company["tenant_id"]).put("client_id", guard.opt("client_id") ?: JSONObject.NULL)
            .put("full_name", guard["full_name"]).put("timezone", company["timezone"]).put("tenant_name", company["tenant_name"])
    }

    private fun bootstrap(guard: JSONObject): JSONObject {
        val onDuty = guard.optBoolean("on_duty")
        val site = guard.optInt("site_id").takeIf { it > 0 }?.let(::siteName)
        val call = calls.firstOrNull { it["id"] == guard.opt("current_call_id") }
        return JSONObject().put("on_duty", onDuty)
            .put("time_entry_id", if (onDuty) guard.opt("time_entry_id") else null)
            .put("clock_in_at", if (onDuty) guard.opt("clock_in_at") else null)
            .put("site_name", site)
            .put("assignment", guard.optJSONObject("assignment")?.let { JSONObject(it.toString()).put("site_name", siteName(it.getInt("site_id"))) })
            .put("current_call", call?.let {
                JSONObject().put("id", it["id"]).put("call_number", it["call_number"]).put("priority", it["priority"])
                    .put("incident_label", it["incident"]).put("client_name", it.optString("client_name"))
                    .put("site_name", it.optInt("site_id").takeIf { id -> id > 0 }?.let(::siteName))
                    .put("sector_name", it.optString("sector_name")).put("location_text", it["location"]).put("narrative", it["narrative"])
            })
            .put("active_tour", activeTour(guard)?.let {
                JSONObject().put("id", it["id"]).put("route_name", route(it.getInt("route_id")).getString("name"))
                    .put("hit_count", it.getJSONArray("hits").length()).put("expected_count", route(it.getInt("route_id")).getJSONArray("checkpoints").length())
            })
    }

    private fun startTour(guard: JSONObject, body: JSONObject): JSONObject {
        if (activeTour(guard) != null) throw StubError(409, "A patrol is already active.")
        val route = route(body.optInt("route_id"))
        if (route.getInt("site_id") != body.optInt("site_id")) throw StubError(400, "Route is not at that site.")
        val tour = JSONObject().put("id", ++nextId).put("guard_id", guard["id"]).put("route_id", route["id"])
            .put("site_id", route["site_id"]).put("started_at", Instant.now().toString()).put("hits", JSONArray())
        tours.add(tour)
        return JSONObject().put("tour", tourJson(tour))
    }

    private fun endTour(guard: JSONObject, tourId: Int): JSONObject {
        val tour = activeTour(guard)?.takeIf { it.getInt("id") == tourId } ?: throw StubError(404, "No active patrol $tourId.")
        tour.put("ended_at", Instant.now().toString())
        return JSONObject().put("tour", tourJson(tour))
    }

    private fun scan(guard: JSONObject, body: JSONObject): JSONObject {
        val code = body.optString("code")
        val (route, checkpoint) = routes.flatMap { r -> r.getJSONArray("checkpoints").objects().map { r to it } }
            .firstOrNull { it.second["code"] == code } ?: throw StubError(404, "Unknown checkpoint code.")
        visits.add(JSONObject().put("guard_id", guard["id"]).put("checkpoint_id", checkpoint["id"]).put("source", body.optString("source")))
        val result = JSONObject().put("checkpoint_name", checkpoint["name"]).put("geo_state", "no_location")
        val tour = activeTour(guard)?.takeIf { it["route_id"] == route["id"] }
            ?: return result.put("tour_hit", false).put("already_hit", false)
        val hits = tour.getJSONArray("hits")
        val already = hits.toList().contains(checkpoint["id"])
        if (!already) hits.put(checkpoint["id"])
        return result.put("tour_hit", true).put("already_hit", already).put("hit_count", hits.length())
            .put("expected_count", route.getJSONArray("checkpoints").length())
    }

    private fun addReport(guard: JSONObject, body: JSONObject): JSONObject {
        if (body.optString("narrative").isBlank()) throw StubError(400, "Narrative is required.")
        val id = ++nextId
        val now = Instant.now()
        val report = JSONObject(body.toString()).put("id", id).put("guard_id", guard["id"])
            .put("status", body.optString("status").ifBlank { "Submitted" })
            .put("site_name", siteName(guard.optInt("site_id"))).put("occurred_at", now.toString())
            .put("case_number", "RPT-${now.toString().take(4)}-${id.toString().padStart(5, '0')}")
        reports.add(report)
        return report
    }

    private fun callAction(guard: JSONObject, callId: Int, action: String): JSONObject {
        val call = calls.firstOrNull { it["id"] == callId && it["status"] != "Closed" } ?: throw StubError(404, "No open call $callId.")
        val units = call.getJSONArray("units")
        val unit = guard.getString("unit")
        val attached = units.toList().contains(unit)
        when (action) {
            "attach" -> {
                if (!attached) units.put(unit)
                call.put("status", if (call["status"] == "Pending") "Dispatched" else call["status"])
                guard.put("current_call_id", callId)
            }
            "onscene" -> {
                if (!attached) throw StubError(409, "Unit $unit is not attached to this call.")
                call.put("status", "On scene")
            }
            "clear" -> {
                if (!attached) throw StubError(409, "Unit $unit is not attached to this call.")
                units.remove(units.toList().indexOf(unit))
                if (units.length() == 0) call.put("status", "Closed")
                if (guard.opt("current_call_id") == callId) guard.remove("current_call_id")
            }
            else -> throw StubError(404, "Unknown call action $action.")
        }
        return callJson(call)
    }

    private fun history(guard: JSONObject, query: Map<String, String>): JSONObject {
        val channelId = query["channel_id"]?.toInt() ?: throw StubError(400, "channel_id is required.")
        val since = System.currentTimeMillis() - (query["minutes"]?.toLong() ?: 10) * 60_000
        val list = transmissions.filter { it["channel_id"] == channelId && it.getLong("at_ms") >= since }
            .takeLast(query["limit"]?.toInt() ?: 20)
        return JSONObject().put("transmissions", JSONArray(list.map {
            JSONObject(it.toString()).put("mine", it.opt("sender_id") == guard["id"])
        }))
    }

    /** Reads the multipart/form-data fields channel_id, duration_ms and audio. */
    private fun upload(guard: JSONObject, contentType: String, raw: ByteArray): JSONObject {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) throw StubError(400, "Expected multipart/form-data.")
        val fields = String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]+)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(headerEnd + 4).removeSuffix("\r\n")
        }.toMap()
        val channelId = fields["channel_id"]?.toIntOrNull() ?: throw StubError(400, "channel_id is required.")
        val bytes = fields["audio"]?.toByteArray(Charsets.ISO_8859_1)?.takeIf { it.isNotEmpty() }
            ?: throw StubError(400, "audio is required.")
        val id = addTransmission(channelId, guard.getInt("id"), guard.getString("unit"), bytes)
        transmissions.last().put("duration_ms", fields["duration_ms"]?.toLongOrNull() ?: 0)
        return JSONObject().put("id", id)
    }

    private fun addTransmission(channelId: Int, senderId: Int?, speaker: String, bytes: ByteArray): Int {
        val channel = channel(channelId)
        val id = ++nextId
        transmissions.add(JSONObject().put("id", id).put("channel_id", channelId).put("speaker", speaker)
            .put("sender_id", senderId ?: JSONObject.NULL).put("all_call", channel["kind"] == "all_call")
            .put("at_ms", System.currentTimeMillis()))
        audio[id] = bytes
        return id
    }

    private fun addMessage(guardId: Int, direction: String, body: String): JSONObject = JSONObject().put("id", ++nextId)
        .put("guard_id", guardId).put("direction", direction).put("kind", "text").put("body", body)
        .put("created_at", Instant.now().toString()).put("read_at", if (direction == "outbound") Instant.now().toString() else JSONObject.NULL)
        .also { messages.add(it) }

    private fun callJson(call: JSONObject) = JSONObject().put("id", call["id"]).put("call_number", call["call_number"])
        .put("priority", call["priority"]).put("status", call["status"]).put("incident", call["incident"])
        .put("location", call["location"]).put("narrative", call["narrative"])
        .put("units", call.getJSONArray("units").toList().joinToString(", "))

    private fun tourJson(tour: JSONObject): JSONObject {
        val hits = tour.getJSONArray("hits").toList()
        return JSONObject().put("id", tour["id"]).put("site_id", tour["site_id"]).put("started_at", tour["started_at"])
            .put("checkpoints", JSONArray(route(tour.getInt("route_id")).getJSONArray("checkpoints").objects().map {
                JSONObject().put("id", it["id"]).put("name", it["name"]).put("notes", it["notes"])
                    .put("sequence", it["sequence"]).put("hit", it["id"] in hits)
            }))
    }

    private fun activeTour(guard: JSONObject) = tours.lastOrNull { it["guard_id"] == guard["id"] && !it.has("ended_at") }
    private fun guard(id: Int) = guards.first { it["id"] == id }
    private fun guardNamed(username: String) = guards.first { it["username"] == username }
    private fun route(id: Int) = routes.firstOrNull { it["id"] == id } ?: throw StubError(404, "No route $id.")
    private fun channel(id: Int) = channels.firstOrNull { it["id"] == id } ?: throw StubError(404, "No channel $id.")
    private fun siteName(id: Int) = sites.firstOrNull { it["id"] == id }?.getString("name")
}

private fun JSONArray.objects(): MutableList<JSONObject> = (0 until length()).mapTo(mutableListOf()) { getJSONObject(it) }
private fun JSONArray.toList(): List<Any> = (0 until length()).map { get(it) }

/** Runs the stub on its own: `DispatchStubKt <port> [seed.json]`. */
fun main(args: Array<String>) {
    val stub = DispatchStub(File(args.getOrElse(1) { "stubs/seed.json" }))
    val port = stub.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Dispatch stub listening on http://127.0.0.1:$port (company ${stub.company["code"]})")
}
