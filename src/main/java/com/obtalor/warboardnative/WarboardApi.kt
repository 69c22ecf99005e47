/*
 * Wraps the warboard server's HTTP endpoints. Each suspend function builds an OkHttp request
 * against baseUrl, runs the blocking call on Dispatchers.IO and maps the JSON reply into the app's
 * model types. All calls share one OkHttpClient and one Json parser held by the WarboardApi
 * object. authenticateOutcome trades an API key for an AuthResult holding a token, and every other
 * network call takes a jwt that it sends as a Bearer header. Request bodies are built with string
 * templates, with text values quoted by jsonString, and replies are read field by field with
 * defaults for missing keys. Failure handling differs per call: some return typed error results or
 * fallbacks, while others let exceptions reach the caller.
 */
package com.obtalor.warboardnative

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Holds only values fixed at initialization, the client, the parser, the media type and two
 * read-only role lists, so the request methods keep no state between calls.
 */
object WarboardApi {
    /**
     * One client serves every call, so connections are pooled. A connect taking over 10 seconds,
     * or a gap of over 15 seconds between reads, fails the call with an IOException, which each
     * method either catches or passes on.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Replies are parsed into JsonElement trees and picked apart by hand. isLenient lets
     * parseToJsonElement accept relaxed syntax such as unquoted keys or values.
     */
    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Content type attached to every request body built from JSON text. removeFactionApiKey is the
     * one POST that sends a body without it.
     */
    internal val JSON_MIME = "application/json".toMediaType()

    /**
     * Result of authenticateOutcome. Success carries the parsed login, while BadKey, Denied and
     * Network each carry a message string, so callers can tell a rejected key from a refused or
     * failed request.
     */
    sealed class AuthOutcome {
        data class Success(val auth: AuthResult) : AuthOutcome()
        data class BadKey(val message: String) : AuthOutcome()      // 401 - key rejected
        data class Denied(val message: String) : AuthOutcome()      // 403 - access denied
        data class Network(val message: String) : AuthOutcome()     // unreachable / other failure
    }

    /**
     * Posts the API key to /api/auth/native and classifies the reply. 401 maps to BadKey and 403
     * to Denied. Other non-2xx codes and any exception map to Network. A 2xx body that parses
     * gives Success, and a 2xx body that does not parse also gives Network.
     */
    suspend fun authenticateOutcome(baseUrl: String, apiKey: String): AuthOutcome =
        withContext(Dispatchers.IO) {
            // jsonString quotes and escapes the key, so a key containing a quote or backslash
            // still yields valid JSON.
            val body = """{"apiKey":${jsonString(apiKey)}}""".toRequestBody(JSON_MIME)
            // trimEnd('/') strips any trailing slashes from baseUrl before the path is appended,
            // so a base with or without a final slash gives the same URL; every request below
            // repeats this.
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/auth/native")
                .post(body).build()

            // Returns the outcome for a response that must not be parsed, or null when the status
            // is 2xx and parsing should go ahead. 401 and 403 are tested before the generic
            // success check so they get their own outcome types.
            fun reject(resp: Response, raw: String?): AuthOutcome? {
                when (resp.code) {
                    401 -> return AuthOutcome.BadKey("API key rejected")
                    // ${'$'} inserts a literal dollar sign into the message text.
                    403 -> return AuthOutcome.Denied("Access denied.\nOnly ${'$'}6.00+/mo Torn key signups.")
                }
                if (!resp.isSuccessful) {
                    // The error body is cut to its first 120 characters. When there is no body,
                    // the status is reported instead, e.g. HTTP 502.
                    return AuthOutcome.Network(raw?.take(120) ?: "HTTP ${resp.code}")
                }
                return null
            }

            // Parses a success body. runCatching turns malformed JSON or a non-object root into
            // null, and a missing jwt or faction also yields null, so no AuthResult is built
            // without a token or faction.
            fun parse(raw: String?): AuthResult? = runCatching {
                val obj = json.parseToJsonElement(raw ?: return null).jsonObject
                val jwt = (obj["jwt"] as? JsonPrimitive)?.contentOrNull ?: return null
                val player = (obj["player"] as? JsonObject)
                // Unlike player, faction is required. A reply without a faction object is treated
                // as malformed, while a missing player only leaves the player fields empty.
                val faction = (obj["faction"] as? JsonObject) ?: return null
                // Absent optional fields default to empty strings, isOutOfFaction to false and
                // side to green.
                AuthResult(
                    token = jwt,
                    isOutOfFaction = (obj["isOutOfFaction"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    playerId = (player?.get("id") as? JsonPrimitive)?.contentOrNull ?: "",
                    playerName = (player?.get("name") as? JsonPrimitive)?.contentOrNull ?: "",
                    factionPosition = (player?.get("position") as? JsonPrimitive)?.contentOrNull ?: "",
                    factionId = (faction["id"] as? JsonPrimitive)?.contentOrNull ?: "",
                    factionName = (faction["name"] as? JsonPrimitive)?.contentOrNull ?: "",
                    side = (obj["side"] as? JsonPrimitive)?.contentOrNull ?: "green",
                    tier = (obj["tier"] as? JsonPrimitive)?.contentOrNull ?: ""
                )
            }.getOrNull()

            // Both the network call and the body handling sit inside try, so any exception,
            // timeouts included, becomes Network with an Unreachable prefix.
            try {
                // use closes the response, and with it the body stream, on every path out of the
                // block, including the labeled returns below.
                http.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string()
                    // Non-2xx responses return here, before any parse is attempted.
                    reject(resp, raw)?.let { return@withContext it }
                    // The status is 2xx by this point, so reject gives null and outcome becomes
                    // the malformed-response Network result, used only if parsing fails.
                    val outcome = reject(resp, raw) ?: AuthOutcome.Network("Malformed login response")
                    // A parsed body returns Success from the whole withContext block and skips the
                    // fallback.
                    parse(raw)?.let { return@withContext AuthOutcome.Success(it) }
                    return@withContext outcome
                }
            } catch (e: Exception) {
                // Some exceptions carry no message, so a fixed text stands in.
                return@withContext AuthOutcome.Network("Unreachable: ${e.message ?: "connection failed"}")
            }
        }

    // Nullable convenience wrapper.
    suspend fun authenticate(baseUrl: String, apiKey: String): AuthResult? =
        (authenticateOutcome(baseUrl, apiKey) as? AuthOutcome.Success)?.auth

    /**
     * Lists the faction's wars. A non-2xx status, no body or no wars array gives an empty list,
     * while network errors and invalid JSON are thrown to the caller. Array entries that are not
     * objects are skipped, and each remaining object goes through parseWar.
     */
    suspend fun fetchWars(baseUrl: String, factionId: String, jwt: String): List<WarSnapshot> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/factions/$factionId/wars")
                .header("Authorization", "Bearer $jwt")
                .get().build()
            // use closes the response once the list is built, including on the early empty
            // returns.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                // jsonObject throws if the root is not an object, so a reply that is a bare array
                // fails the call instead of returning empty.
                val obj = json.parseToJsonElement(resp.body?.string() ?: return@use emptyList()).jsonObject
                (obj["wars"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.map { parseWar(it) }
                    ?: emptyList()
            }
        }

    // ── Faction per-member bars (dashboard) ────────────────────────────────────

    suspend fun fetchMemberBars(baseUrl: String, jwt: String): List<MemberBars> =
        withContext(Dispatchers.IO) {
            // Fetches the faction-wide member bars. Unlike fetchWars, a non-2xx status or missing
            // body throws IllegalStateException through error(), so callers see failure as an
            // exception rather than as an empty list.
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/factions/member-bars")
                .header("Authorization", "Bearer $jwt")
                .get().build()
            // Non-2xx → throw.
            val raw = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("member-bars HTTP ${resp.code}")
                // The body is read inside use, before the response closes. Only the string leaves
                // the block.
                resp.body?.string() ?: error("empty response")
            }
            // Parsing runs after the response is closed. A JSON syntax error or non-object root
            // throws out of the function.
            val obj = json.parseToJsonElement(raw).jsonObject
            // A reply without a players array is not an error and yields an empty list.
            val arr = obj["players"] as? JsonArray ?: return@withContext emptyList()
            parsePlayers(arr)
        }

    /** Player rows of a member-bars payload as MemberBars. */
    internal fun parsePlayers(arr: JsonArray): List<MemberBars> =
            arr.mapNotNull { e ->
                val p = e as? JsonObject ?: return@mapNotNull null
                // Entries without an id are dropped, so every MemberBars has a non-null playerId.
                val id = (p["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                // Fields map one to one from the player object. Blank statsFormatted and travel
                // become null so callers test a single absent state. warVal is read from its text,
                // so a JSON number and a numeric string both parse, and anything else gives null.
                MemberBars(
                    playerId = id,
                    playerName = (p["name"] as? JsonPrimitive)?.contentOrNull ?: "",
                    life = barTuple(p["life"]),
                    energy = barTuple(p["energy"]),
                    nerve = barTuple(p["nerve"]),
                    happy = barTuple(p["happy"]),
                    status = (p["status"] as? JsonPrimitive)?.contentOrNull ?: "",
                    until = (p["until"] as? JsonPrimitive)?.intOrNull ?: 0,
                    statsFormatted = (p["statsFormatted"] as? JsonPrimitive)?.contentOrNull?.let { s -> s.ifBlank { null } },
                    warValRemote  = (p["warVal"]  as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
                    travel        = (p["travel"]      as? JsonPrimitive)?.contentOrNull?.let { s -> s.ifBlank { null } },
                    loc           = (p["loc"]         as? JsonPrimitive)?.contentOrNull ?: "",
                )
            }

    /** A {"current":…,"maximum":…} bar as [current, maximum]; missing values default to 0 and 100. */
    internal fun barTuple(el: JsonElement?): IntArray {
        // A missing key gives the default bar [0, 100]. A value that is present must be a JSON
        // object, since jsonObject throws for anything else.
        val o = el?.jsonObject ?: return intArrayOf(0, 100)
        // Each half defaults on its own: {"current":40} gives [40, 100], and {"maximum":150} gives
        // [0, 150].
        val cur = o["current"]?.jsonPrimitive?.intOrNull ?: 0
        val max = o["maximum"]?.jsonPrimitive?.intOrNull ?: 100
        return intArrayOf(cur, max)
    }

    // ── Member status (war) ──────────────────────────────────────────────────

    suspend fun fetchPoll(baseUrl: String, jwt: String, warId: String): WarPoll =
        withContext(Dispatchers.IO) {
            // Polls one war's member bars, taking the players from myFaction.players in the reply.
            // A reply without that path gives a WarPoll with no players rather than an error.
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/wars/$warId/member-bars")
                .header("Authorization", "Bearer $jwt")
                .get()
                .build()
            // As in fetchMemberBars, a non-2xx status or an absent body throws
            // IllegalStateException out of the function.
            val raw = http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("member-bars HTTP ${resp.code}")
                resp.body?.string() ?: error("empty response")
            }
            val root    = json.parseToJsonElement(raw).jsonObject
            val players = root["myFaction"]?.jsonObject?.get("players")?.jsonArray ?: JsonArray(emptyList())
            // Player rows go through the same parsePlayers as the dashboard feed, so both produce
            // MemberBars with the same defaults.
            WarPoll(players = parsePlayers(players))
        }

    /** POST our own live bars, cooldowns and status to the server. Best-effort: returns
     *  false on any failure and never throws. */
    suspend fun reportMyBars(baseUrl: String, jwt: String, snap: DashboardSnapshot): Boolean =
        withContext(Dispatchers.IO) {
            // Renders one bar as a JSON object, or the literal null when the snapshot has no such
            // bar. For example, current 80 and maximum 100 give {"current":80,"maximum":100}.
            fun b(b: BarState?) = b?.let { """{"current":${it.current},"maximum":${it.maximum}}""" } ?: "null"
            // Quotes a string through jsonString, or writes JSON null for a null value. In the
            // body below, drug and medical cooldowns go out as bare numbers and booster is always
            // null.
            fun s(v: String?)   = v?.let { jsonString(it) } ?: "null"
            // A blank status state or description is sent as JSON null; an until of zero or below
            // is also sent as null, so the server sees "unset" rather than 0.
            val body = """{"bars":{"life":${b(snap.life)},"energy":${b(snap.energy)},"nerve":${b(snap.nerve)},"happy":${b(snap.happy)}},"cooldowns":{"drug":${snap.drugSeconds},"medical":${snap.medicalSeconds},"booster":null},"status":{"state":${s(snap.statusState.ifBlank { null })},"description":${s(snap.statusDescription.ifBlank { null })},"until":${if (snap.statusSecondsLeft > 0) snap.statusSecondsLeft else "null"}}}"""
                .toRequestBody(JSON_MIME)
            // The URL carries no war or player id; only the bearer token goes with it.
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/wars/member/me")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            try {
                // Only the status is read; use closes the response without reading its body.
                http.newCall(req).execute().use { it.isSuccessful }
            } catch (_: Exception) {
                false
            }
        }

    /** Upload the buffered attack log. Best-effort: returns false on any failure. */
    suspend fun reportMyAttacks(baseUrl: String, jwt: String, attacksJson: String): Boolean =
        withContext(Dispatchers.IO) {
            // attacksJson is sent as given, with no parsing or checking here, so the caller must
            // pass a well-formed JSON document.
            val body = attacksJson.toRequestBody(JSON_MIME)
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/warboard/attacks/native/ingest")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            try {
                // Only the status decides the result; the response body is ignored.
                http.newCall(req).execute().use { it.isSuccessful }
            } catch (_: Exception) { false }
        }

    /** Fetches hit-quality heatmap cells, keyed by our stat bucket and then the enemy's. */
    suspend fun fetchHeatmap(baseUrl: String, jwt: String, enemyFactionId: String): Map<Int, Map<Int, HeatmapCell>> =
        withContext(Dispatchers.IO) {
            // The enemy faction id is sent as a quoted JSON string, e.g. 12345 gives
            // {"enemyFactionId":"12345"}.
            val body = """{"enemyFactionId":${jsonString(enemyFactionId)}}""".toRequestBody(JSON_MIME)
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/scout/stat-heatmap")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            // Unlike most fetchers here, the whole exchange sits inside try, so network errors,
            // invalid JSON and a non-object root all give an empty map.
            try {
                val raw = http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext emptyMap()
                    resp.body?.string() ?: return@withContext emptyMap()
                }
                val root = json.parseToJsonElement(raw).jsonObject
                // No cells key, or a cells value that is not an array, gives an empty map.
                val cellsArr = root["cells"] as? JsonArray ?: return@withContext emptyMap()
                val result = mutableMapOf<Int, MutableMap<Int, HeatmapCell>>()
                for (elem in cellsArr) {
                    val obj = elem as? JsonObject ?: continue
                    // A cell missing either bucket index cannot be placed in the nested map and is
                    // skipped. Other missing numbers default to 0.
                    val ours  = (obj["ours"]  as? JsonPrimitive)?.intOrNull ?: continue
                    val theirs = (obj["theirs"] as? JsonPrimitive)?.intOrNull ?: continue
                    // canHit keeps three states as text. A value booleanOrNull can read becomes
                    // "true" or "false", and a missing or unreadable one becomes "unknown".
                    val cell = HeatmapCell(
                        ours        = ours,
                        theirs      = theirs,
                        total       = (obj["total"]       as? JsonPrimitive)?.intOrNull  ?: 0,
                        winRate     = (obj["winRate"]     as? JsonPrimitive)?.intOrNull  ?: 0,
                        estimatedWR = (obj["estimatedWR"] as? JsonPrimitive)?.intOrNull  ?: 0,
                        canHit      = (obj["canHit"]      as? JsonPrimitive)?.booleanOrNull?.toString() ?: "unknown"
                    )
                    // getOrPut creates the inner map the first time an ours bucket appears, and a
                    // later cell with the same ours and theirs pair replaces the earlier one.
                    // Cells (2, 3) and (2, 5) give {2: {3: cell, 5: cell}}.
                    result.getOrPut(ours) { mutableMapOf() }[theirs] = cell
                }
                // The mutable maps are returned through the read-only Map type.
                result
            } catch (_: Exception) { emptyMap() }
        }

    /**
     * Fetches per-player travel rows for a war, keyed by the ids under times. A non-2xx status or
     * missing body gives an empty map, and parse failures are caught by runCatching, but network
     * exceptions propagate.
     */
    suspend fun fetchTravelInfo(baseUrl: String, jwt: String, warId: String): Map<String, TravelInfo> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/wars/$warId/travel-times")
                .header("Authorization", "Bearer $jwt")
                .get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyMap()
                val raw = resp.body?.string() ?: return@use emptyMap()
                runCatching {
                    val obj = json.parseToJsonElement(raw).jsonObject
                    // This return@use leaves the use block directly from inside runCatching, so a
                    // missing times object gives an empty map without reaching getOrDefault.
                    val timesObj = obj["times"] as? JsonObject ?: return@use emptyMap()
                    // Entries whose value is not an object are dropped.
                    timesObj.entries.mapNotNull { (id, v) ->
                        val row = v as? JsonObject ?: return@mapNotNull null
                        // The JSON field dest fills destination and etaArriveAt fills landingAt,
                        // kept as the number sent. Missing numbers become 0 and missing text
                        // becomes empty.
                        id to TravelInfo(
                            seconds     = (row["seconds"] as? JsonPrimitive)?.intOrNull ?: 0,
                            description = (row["description"] as? JsonPrimitive)?.contentOrNull ?: "",
                            destination = (row["dest"] as? JsonPrimitive)?.contentOrNull ?: "",
                            name        = (row["name"] as? JsonPrimitive)?.contentOrNull ?: "",
                            factionId   = (row["factionId"] as? JsonPrimitive)?.contentOrNull ?: "",
                            landingAt   = (row["etaArriveAt"] as? JsonPrimitive)?.longOrNull ?: 0L
                        )
                    }.toMap()
                }.getOrDefault(emptyMap())
            }
        }

    /**
     * Reads the stats object of the enemy-stats reply into a map from player id to Long. A non-2xx
     * status, no body or no stats object gives an empty map, while network and JSON syntax errors
     * propagate.
     */
    suspend fun fetchEnemyStats(baseUrl: String, jwt: String, warId: String): Map<String, Long> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/wars/$warId/enemy-stats")
                .header("Authorization", "Bearer $jwt")
                .get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyMap()
                val obj = json.parseToJsonElement(resp.body?.string() ?: return@use emptyMap()).jsonObject
                val statsObj = obj["stats"] as? JsonObject ?: return@use emptyMap()
                // Values are read from their text, so 1500000000 and "1500000000" both parse. A
                // value that toLongOrNull rejects, such as 1.5e9, a fraction or null, drops its
                // id.
                statsObj.entries.mapNotNull { (id, v) ->
                    (v as? JsonPrimitive)?.content?.toLongOrNull()?.let { id to it }
                }.toMap()
            }
        }

    /** Posts a broadcast message to this war's members. type defaults to "warning". */
    suspend fun sendBroadcast(
        baseUrl: String,
        jwt: String,
        warId: String,
        message: String,
        type: String = "warning",
    ): BroadcastResult =
        withContext(Dispatchers.IO) {
            // The message is escaped once here and spliced into the body below.
            val msgJson = jsonString(message)
            // Warning broadcasts alert every role, encoded as a single-key {"position":[...]} object.
            val alertJson = if (type == "warning") """{"position":[${allRoles.joinToString(",") { jsonString(it) }}]}"""
                            else "null"
            // alertUserIds is always an empty array, and any type other than warning sends
            // alertRoles as JSON null. For example, message Hold with type warning gives
            // {"message":"Hold","type":"warning","alertRoles":{"position":["leader","co-leader","war
            // leader","banker","member"]},"alertUserIds":[]}.
            val body = """{"message":$msgJson,"type":${jsonString(type)},"alertRoles":$alertJson,"alertUserIds":[]}""".toRequestBody(JSON_MIME)
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/wars/$warId/notify-full")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            try {
                // A non-2xx response becomes Error with the first 120 characters of its body, or
                // the status code when there is no body.
                http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) BroadcastResult.Ok
                    else BroadcastResult.Error(resp.body?.string()?.take(120) ?: "HTTP ${resp.code}")
                }
            } catch (e: Exception) {
                // Network failures come back as Error instead of an exception.
                BroadcastResult.Error(e.message ?: "request failed")
            }
        }

    /** GET the post-war report. Auth: Bearer JWT. */
    suspend fun fetchPostWarReport(baseUrl: String, jwt: String, warId: String): JsonObject =
        withContext(Dispatchers.IO) {
            // Returns the post-war report as a raw JsonObject and leaves its reading to the
            // caller. Every failure, whether status, network or parse, throws.
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/wars/$warId/post-war-report")
                .header("Authorization", "Bearer $jwt")
                .get().build()
            // A non-2xx status throws with the code and up to 200 characters of the error body in
            // the message.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}: ${resp.body?.string()?.take(200)}")
                // Invalid JSON or a root that is not an object makes this line throw.
                json.parseToJsonElement(resp.body?.string() ?: error("empty")).jsonObject
            }
        }

    /** POST /api/wars/:warId/report - server-side scout report. estimates maps enemy ids
     *  to battle-stat estimates; estimateSource picks the provider the server scores with. */
    suspend fun fetchScoutReport(
        baseUrl: String,
        jwt: String,
        warId: String,
        estimates: Map<String, Long> = emptyMap(),
        estimateSource: String = "ffs",
    ): ScoutReportResult =
        withContext(Dispatchers.IO) {
            // Builds the enemyEstimates object by hand and nests each value under an ffs key,
            // whatever estimateSource is. mapOf("111" to 5000000000) gives
            // {"111":{"ffs":5000000000}}, and an empty map gives {}.
            val estJson = estimates.entries.joinToString(",", "{", "}") {
                "\"${it.key}\":{\"ffs\":${it.value}}"
            }
            // estimateSource is quoted through jsonString, while the estimate values stay bare
            // JSON numbers.
            val body = """{"enemyEstimates":$estJson,"estimateSource":${jsonString(estimateSource)}}""".toRequestBody(JSON_MIME)
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/wars/$warId/report")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            try {
                // On a non-2xx status the body is cut to 200 characters and its error field is
                // used when present. A cut-off or non-JSON body, a missing error field or no body
                // at all falls back to HTTP and the code.
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext ScoutReportResult.Error(
                        resp.body?.string()?.take(200)?.let {
                            try { json.parseToJsonElement(it).jsonObject["error"]?.jsonPrimitive?.contentOrNull ?: "HTTP ${resp.code}" }
                            catch (_: Exception) { "HTTP ${resp.code}" }
                        } ?: "HTTP ${resp.code}"
                    )
                    // The body is read here only on success. An absent body gives Error("empty")
                    // rather than an exception.
                    val obj = json.parseToJsonElement(resp.body?.string() ?: return@withContext ScoutReportResult.Error("empty")).jsonObject
                    // parseScoutReport fills defaults for missing sections, so a sparse object
                    // still yields a report.
                    ScoutReportResult.Ok(parseScoutReport(obj))
                }
            } catch (e: Exception) {
                // Exceptions from the call, the parse or parseScoutReport all end up here as
                // Error.
                ScoutReportResult.Error(e.message ?: "request failed")
            }
        }

    // ── Parsing helpers ──────────────────────────────────────────────────────

    internal fun parseScoutReport(r: JsonObject): ScoutReport {
        // intOf and strOf read one field and give 0 or an empty string when it is missing or null.
        // intOf also gives 0 when the value is not an integer.
        fun intOf(o: JsonObject, key: String): Int = o[key]?.jsonPrimitive?.intOrNull ?: 0
        fun dblOf(o: JsonObject, key: String): Double = o[key]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
        fun strOf(o: JsonObject, key: String): String = o[key]?.jsonPrimitive?.contentOrNull ?: ""

        // Each tier count defaults to 0 on its own, and a null object gives all zeros. Keys are
        // the uppercase letters S, A, B, C and D.
        fun tierCounts(o: JsonObject?): TierCounts = TierCounts(
            s = o?.let { intOf(it, "S") } ?: 0, a = o?.let { intOf(it, "A") } ?: 0, b = o?.let { intOf(it, "B") } ?: 0,
            c = o?.let { intOf(it, "C") } ?: 0, d = o?.let { intOf(it, "D") } ?: 0
        )

        // Builds one report player. A null object gives null, so list callers drop it through
        // mapNotNull and matchups keep a null side.
        fun parsePlayer(o: JsonObject?): ReportPlayer? {
            if (o == null) return null
            return ReportPlayer(
                id = strOf(o, "id"),
                name = strOf(o, "name"),
                level = intOf(o, "level"),
                statsFormatted = strOf(o, "statsFormatted"),
                source = strOf(o, "source"),
                // Available when the status is "Okay" or the server flags the player as available.
                isOnline = strOf(o, "statusState").equals("Okay", ignoreCase = true) ||
                    o["isAvailable"]?.jsonPrimitive?.booleanOrNull == true
            )
        }

        // Combines a faction's info, tier counts and activity counts into one side. Any of the
        // three may be null, and its fields then default to 0 or an empty string. activeCombat
        // comes from the activeCombatRoster field.
        fun side(info: JsonObject?, tiers: JsonObject?, activity: JsonObject?): ScoutSide = ScoutSide(
            factionName = info?.let { strOf(it, "name") } ?: "",
            members = info?.let { intOf(it, "memberCount") } ?: 0,
            respect = info?.let { intOf(it, "respect") } ?: 0,
            bestChain = info?.let { intOf(it, "bestChain") } ?: 0,
            age = info?.let { intOf(it, "age") } ?: 0,
            tiers = tierCounts(tiers),
            online = activity?.let { intOf(it, "online") } ?: 0,
            idle = activity?.let { intOf(it, "idle") } ?: 0,
            offline = activity?.let { intOf(it, "offline") } ?: 0,
            activeCombat = activity?.let { intOf(it, "activeCombatRoster") } ?: 0
        )

        // Reads field as an array of player objects. Non-object entries are skipped, and a missing
        // field or non-array value gives an empty list.
        fun playerListFrom(o: JsonObject?, field: String): List<ReportPlayer> {
            return (o?.get(field) as? JsonArray)?.mapNotNull { it as? JsonObject }?.mapNotNull { parsePlayer(it) }
                ?: emptyList()
        }

        // A missing phase gives null rather than an empty BattlePhase; without threatsField the
        // ourPlayers list is always empty.
        fun parsePhase(o: JsonObject?, phaseKey: String, targetsField: String, threatsField: String? = null): BattlePhase? {
            // phaseKey must name an object in the battle plan; anything else returns null.
            val phase = o?.get(phaseKey) as? JsonObject ?: return null
            return BattlePhase(
                description = strOf(phase, "description"),
                targets = playerListFrom(phase, targetsField),
                ourPlayers = threatsField?.let { playerListFrom(phase, it) } ?: emptyList()
            )
        }

        // Each side is spread over three sections: warOverview holds faction info, statTiers the
        // tier counts and activity the online counts. Each section splits into our and enemy
        // halves, which side() recombines.
        val wo = r["warOverview"] as? JsonObject
        val our = wo?.get("our") as? JsonObject
        val enemy = wo?.get("enemy") as? JsonObject
        val st = r["statTiers"] as? JsonObject
        val stOur = st?.get("our") as? JsonObject
        val stEnemy = st?.get("enemy") as? JsonObject

        // topEnd holds the ranked matchups, safeHits the threshold rows and percentages, and
        // battlePlan the phased target lists.
        val te = r["topEnd"] as? JsonObject
        val act = r["activity"] as? JsonObject
        val actOur = act?.get("our") as? JsonObject
        val actEnemy = act?.get("enemy") as? JsonObject

        val sh = r["safeHits"] as? JsonObject
        val bp = r["battlePlan"] as? JsonObject

        // Entries that are JSON null have null content and are dropped.
        val reasoning = (r["winReasoning"] as? JsonArray)?.mapNotNull {
            it.jsonPrimitive.contentOrNull
        } ?: emptyList()

        // Missing sections give empty lists and zero counts, except battlePlan, which stays null
        // when absent. hasEstimates is true only for a value whose text is true in any case, and
        // generatedAt falls back to the parse time when absent.
        return ScoutReport(
            our = side(our, stOur, actOur),
            enemy = side(enemy, stEnemy, actEnemy),
            matchups = (te?.get("matchups") as? JsonArray)?.mapNotNull { it as? JsonObject }?.map { m ->
                Matchup(
                    rank = intOf(m, "rank"),
                    ours = parsePlayer(m["ours"] as? JsonObject),
                    theirs = parsePlayer(m["theirs"] as? JsonObject),
                    advantage = strOf(m, "advantage")
                )
            } ?: emptyList(),
            safeHits = SafeHits(
                thresholds = (sh?.get("thresholds") as? JsonArray)?.mapNotNull { it as? JsonObject }?.map { t ->
                    SafeHitThreshold(
                        label = strOf(t, "label"),
                        desc = strOf(t, "desc"),
                        ourCount = intOf(t, "ourCount"),
                        enemyFarmable = intOf(t, "enemyFarmable")
                    )
                } ?: emptyList(),
                ourCanHitPct = sh?.let { intOf(it, "ourCanHitPct") } ?: 0,
                enemyFarmablePct = sh?.let { intOf(it, "enemyFarmablePct") } ?: 0
            ),
            battlePlan = bp?.let {
                // The three phases read different list fields. opening pairs chainTargets with
                // ourChainers, midWar reads permaTargets only, and endgame pairs enemyThreats with
                // ourHitters.
                BattlePlan(
                    warPhase = strOf(it, "warPhase"),
                    opening = parsePhase(it, "opening", "chainTargets", "ourChainers"),
                    midWar = parsePhase(it, "midWar", "permaTargets"),
                    endgame = parsePhase(it, "endgame", "enemyThreats", "ourHitters"),
                    ignore = playerListFrom(it, "ignore"),
                    keyPermaTargets = playerListFrom(it, "keyPermaTargets")
                )
            },
            winProbability = intOf(r, "winProbability"),
            winReasoning = reasoning,
            hasEstimates = wo?.get("hasEstimates")?.jsonPrimitive?.contentOrNull?.toBoolean() ?: false,
            tierDescriptions = run {
                // Each tier description falls back to a built-in range text when the server sends
                // none or a blank one. For example, a reply with only S set keeps that text and
                // fills A to D from the defaults.
                val td = st?.get("descriptions") as? JsonObject
                TierDescriptions(
                    s = (td?.let { strOf(it, "S") } ?: "").ifBlank { "5B+ (elite)" },
                    a = (td?.let { strOf(it, "A") } ?: "").ifBlank { "1B–5B (strong)" },
                    b = (td?.let { strOf(it, "B") } ?: "").ifBlank { "250M–1B (solid)" },
                    c = (td?.let { strOf(it, "C") } ?: "").ifBlank { "50M–250M (filler)" },
                    d = (td?.let { strOf(it, "D") } ?: "").ifBlank { "<50M (non-threat)" }
                )
            },
            generatedAt = r["generatedAt"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis()
        )
    }

    /**
     * Posts one call action on a target in a war. isDeal is written as a bare JSON boolean, and
     * the three text fields are escaped through jsonString. Any failure, whether status or
     * exception, gives false.
     */
    suspend fun callTarget(baseUrl: String, jwt: String, warId: String, action: String, targetId: String, targetName: String, isDeal: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            val body = """{"action":${jsonString(action)},"targetId":${jsonString(targetId)},"targetName":${jsonString(targetName)},"isDeal":$isDeal}"""
                .toRequestBody(JSON_MIME)
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/wars/$warId/call")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            try { http.newCall(req).execute().use { it.isSuccessful } } catch (_: Exception) { false }
        }

    // ── War chat ─────────────────────────────────────────────────────────────

    suspend fun fetchChatHistory(baseUrl: String, jwt: String, warId: String): List<ChatMessage> =
        withContext(Dispatchers.IO) {
            // The query limits the reply to 100 messages.
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/warboard/war-chat/$warId?limit=100")
                .header("Authorization", "Bearer $jwt")
                .get().build()
            // Network errors and invalid JSON propagate. A non-2xx status, no body or a non-object
            // root gives an empty list.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                val raw = resp.body?.string() ?: return@use emptyList()
                // as? JsonObject turns a non-object root into an empty list instead of the throw
                // jsonObject would give. Messages then go through parseChatMessage, which drops
                // those lacking an id or text.
                val root = json.parseToJsonElement(raw) as? JsonObject ?: return@use emptyList()
                (root["messages"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(::parseChatMessage) }
                    ?: emptyList()
            }
        }

    suspend fun sendChatMessage(baseUrl: String, jwt: String, warId: String, text: String): AdminResult =
        withContext(Dispatchers.IO) {
            // disposition is always sent as JSON null.
            val body = """{"message":${jsonString(text)},"disposition":null}""".toRequestBody(JSON_MIME)
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/warboard/war-chat/$warId")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            // A non-2xx status returns Error with up to 120 characters of body or the status code,
            // and exceptions become Error with their message. The chat, target, role and key
            // writers below all follow this pattern.
            try {
                http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) AdminResult.Ok
                    else AdminResult.Error(resp.body?.string()?.take(120) ?: "HTTP ${resp.code}")
                }
            } catch (e: Exception) { AdminResult.Error(e.message ?: "request failed") }
        }

    /**
     * msgId is appended as another path segment after the war id, and the request uses DELETE with
     * no body.
     */
    suspend fun deleteChatMessage(baseUrl: String, jwt: String, warId: String, msgId: String): AdminResult =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/warboard/war-chat/$warId/$msgId")
                .header("Authorization", "Bearer $jwt")
                .delete().build()
            try {
                http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) AdminResult.Ok
                    else AdminResult.Error(resp.body?.string()?.take(120) ?: "HTTP ${resp.code}")
                }
            } catch (e: Exception) { AdminResult.Error(e.message ?: "request failed") }
        }

    /**
     * Parses one chat message. id and text are required, and a message lacking either gives null.
     * Other fields default: ts to 0, playerName to ? and the rest to empty strings.
     */
    fun parseChatMessage(o: JsonObject): ChatMessage? {
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val text = o["text"]?.jsonPrimitive?.contentOrNull ?: return null
        return ChatMessage(
            id = id,
            ts = o["ts"]?.jsonPrimitive?.longOrNull ?: 0L,
            playerId = o["playerId"]?.jsonPrimitive?.contentOrNull ?: "",
            playerName = o["playerName"]?.jsonPrimitive?.contentOrNull ?: "?",
            factionPosition = o["factionPosition"]?.jsonPrimitive?.contentOrNull ?: "",
            text = text
        )
    }

    // ── War target ───────────────────────────────────────────────────────────

    suspend fun fetchWarTarget(baseUrl: String, jwt: String, warId: String): WarTarget? =
        withContext(Dispatchers.IO) {
            // Reads the current war target. A non-2xx status, absent body or non-object root gives
            // null, while network and syntax errors propagate.
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/warboard/wars/$warId/target")
                .header("Authorization", "Bearer $jwt")
                .get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val raw = resp.body?.string() ?: return@use null
                val root = json.parseToJsonElement(raw) as? JsonObject ?: return@use null
                // target is read from its text, so 250 and "250" both give 250, and a missing or
                // non-integer value such as 250.5 gives 0. origTarget is always null here.
                WarTarget(
                    value = (root["target"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
                    origTarget = null
                )
            }
        }

    suspend fun setWarTarget(baseUrl: String, jwt: String, warId: String, target: Int): AdminResult =
        withContext(Dispatchers.IO) {
            // The target is written as a bare JSON number, e.g. 300 gives {"target":300}.
            val body = """{"target":$target}""".toRequestBody(JSON_MIME)
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/warboard/wars/$warId/target")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            try {
                http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) AdminResult.Ok
                    else AdminResult.Error(resp.body?.string()?.take(120) ?: "HTTP ${resp.code}")
                }
            } catch (e: Exception) { AdminResult.Error(e.message ?: "request failed") }
        }

    // ── Broadcast role default ───────────────────────────────────────────────

    /** Every faction role a warning broadcast alerts. */
    internal val allRoles = listOf("leader", "co-leader", "war leader", "banker", "member")

    /** Roles allowed to broadcast until an admin saves others. */
    internal val defaultBroadcastRoles = listOf("leader", "co-leader", "war leader")

    // A non-2xx or malformed response falls back to the default roles.
    suspend fun fetchBroadcastRoles(baseUrl: String, jwt: String): List<String> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/warboard/settings/broadcast-roles")
                .header("Authorization", "Bearer $jwt")
                .get().build()
            // Only the listed reply cases fall back to the defaults. Network errors and invalid
            // JSON are not caught and reach the caller.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use defaultBroadcastRoles
                val raw = resp.body?.string() ?: return@use defaultBroadcastRoles
                val root = json.parseToJsonElement(raw) as? JsonObject ?: return@use defaultBroadcastRoles
                val arr = root["roles"] as? JsonArray ?: return@use defaultBroadcastRoles
                // Roles are lowercased, so Co-Leader becomes co-leader, the same form as allRoles.
                // Non-primitive entries are skipped, and an empty roles array returns an empty
                // list, not the defaults.
                arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.lowercase() }
            }
        }

    suspend fun setBroadcastRoles(baseUrl: String, jwt: String, roles: List<String>): AdminResult =
        withContext(Dispatchers.IO) {
            // Each role is quoted and joined in the caller's order and case, so listOf("leader",
            // "banker") gives {"roles":["leader","banker"]}.
            val arr = roles.joinToString(",") { jsonString(it) }
            val body = """{"roles":[$arr]}""".toRequestBody(JSON_MIME)
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/warboard/settings/broadcast-roles")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            try {
                http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) AdminResult.Ok
                    else AdminResult.Error(resp.body?.string()?.take(120) ?: "HTTP ${resp.code}")
                }
            } catch (e: Exception) { AdminResult.Error(e.message ?: "request failed") }
        }

    // ── Faction key ──────────────────────────────────────────────────────────

    /**
     * GET the faction key status. A non-2xx response, an unreadable body or
     * { "enabled": false } all yield FactionKeyStatus(enabled = false).
     */
    suspend fun fetchFactionKeyStatus(baseUrl: String, jwt: String): FactionKeyStatus =
        withContext(Dispatchers.IO) {
            val url = baseUrl.trimEnd('/') + "/api/factions/key-status"
            val req = Request.Builder().url(url).header("Authorization", "Bearer $jwt").get().build()
            // The try also turns any exception, a network failure included, into the disabled
            // status.
            try {
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use FactionKeyStatus(enabled = false)
                    val obj = json.parseToJsonElement(resp.body?.string() ?: return@use FactionKeyStatus(enabled = false)) as? JsonObject
                        ?: return@use FactionKeyStatus(enabled = false)
                    // A reply with no enabled field, or one booleanOrNull cannot read, counts as
                    // enabled. Only a readable false disables.
                    val enabled = (obj["enabled"] as? JsonPrimitive)?.booleanOrNull ?: true
                    // When enabled, message may stay null, and both reset values default to 0 when
                    // absent.
                    if (!enabled) FactionKeyStatus(enabled = false)
                    else FactionKeyStatus(
                        enabled = true,
                        message = (obj["message"] as? JsonPrimitive)?.contentOrNull,
                        lastDayReset = (obj["last_day_reset"] as? JsonPrimitive)?.longOrNull ?: 0L,
                        lastMonthReset = (obj["last_month_reset"] as? JsonPrimitive)?.longOrNull ?: 0L,
                    )
                }
            } catch (e: Exception) {
                FactionKeyStatus(enabled = false)
            }
        }

    /**
     * POST the faction API key for the server to store (set or update).
     * removeFactionApiKey (below) clears it instead.
     */
    suspend fun setFactionApiKey(baseUrl: String, jwt: String, apiKey: String): AdminResult =
        withContext(Dispatchers.IO) {
            // The key is escaped through jsonString and sent in the body, not the URL.
            val body = """{"apiKey":${jsonString(apiKey)}}""".toRequestBody(JSON_MIME)
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/factions/set-key")
                .header("Authorization", "Bearer $jwt")
                .post(body).build()
            try {
                http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) AdminResult.Ok
                    else AdminResult.Error(resp.body?.string()?.take(120) ?: "HTTP ${resp.code}")
                }
            } catch (e: Exception) { AdminResult.Error(e.message ?: "request failed") }
        }

    /**
     * POST an empty body to clear the stored faction API key; any 2xx counts
     * as success, the response body is not parsed.
     */
    suspend fun removeFactionApiKey(baseUrl: String, jwt: String): AdminResult =
        withContext(Dispatchers.IO) {
            // ByteArray(0).toRequestBody() gives a zero-length body with no content type, since
            // OkHttp's post takes a body.
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/factions/remove-key")
                .header("Authorization", "Bearer $jwt")
                .post(ByteArray(0).toRequestBody()).build()
            try {
                http.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) AdminResult.Ok
                    else AdminResult.Error(resp.body?.string()?.take(120) ?: "HTTP ${resp.code}")
                }
            } catch (e: Exception) { AdminResult.Error(e.message ?: "request failed") }
        }

    // ── PM2 logs ─────────────────────────────────────────────────────────────

    /**
     * GET /api/ff/logs - the server's log buffer as a JSON array of entries.
     */
    suspend fun fetchPM2Logs(baseUrl: String, jwt: String): PM2Logs =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/ff/logs")
                .header("Authorization", "Bearer $jwt")
                .get().build()
            try {
                // A non-2xx status returns PM2Logs with error set to up to 120 characters of body
                // or the status code.
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use PM2Logs(error = resp.body?.string()?.take(120) ?: "HTTP ${resp.code}")
                    // The root must be a JSON array. An object or primitive gives the
                    // unexpected-shape error, while invalid JSON throws and is caught below.
                    val arr = json.parseToJsonElement(resp.body?.string() ?: return@use PM2Logs(error = "empty response")) as? JsonArray
                        ?: return@use PM2Logs(error = "unexpected response shape")
                    // Non-object entries are dropped. msg fills message, a missing ts gives 0, and
                    // a missing or blank level becomes info.
                    PM2Logs(entries = arr.mapNotNull { e ->
                        (e as? JsonObject)?.let { o ->
                            PM2LogEntry(
                                ts = o["ts"]?.jsonPrimitive?.longOrNull ?: 0L,
                                level = (o["level"]?.jsonPrimitive?.contentOrNull ?: "").ifBlank { "info" },
                                message = o["msg"]?.jsonPrimitive?.contentOrNull ?: "",
                            )
                        }
                    })
                }
            } catch (e: Exception) {
                // Exceptions from the call or the parse come back as PM2Logs with only error set.
                PM2Logs(error = e.message ?: "request failed")
            }
        }

    /** Quotes a string as a JSON string literal. */
    internal fun jsonString(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '\\' -> append("\\\\")
            c == '"' -> append("\\\"")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    /**
     * Turns one war object into a WarSnapshot. Missing ids become empty strings, missing scores 0,
     * and missing nested objects act as empty. Countdowns in seconds become absolute
     * epoch-millisecond deadlines using the clock at parse time, so parsing the same reply later
     * gives later deadlines.
     */
    private fun parseWar(o: JsonObject): WarSnapshot {
        val warId = o["warId"]?.jsonPrimitive?.contentOrNull ?: ""
        val enemyFactionId = o["enemyFactionId"]?.jsonPrimitive?.contentOrNull ?: ""
        val enemyFactionName = o["enemyFactionName"]?.jsonPrimitive?.contentOrNull
        val scores = o["warScores"] as? JsonObject
        val myScore = scores?.get("myScore")?.jsonPrimitive?.intOrNull ?: 0
        val enemyScore = scores?.get("enemyScore")?.jsonPrimitive?.intOrNull ?: 0
        val chain = o["chainData"] as? JsonObject
        // Absent statuses or calls become empty objects, so the lookups below need no null checks.
        val statuses = o["enemyStatuses"] as? JsonObject ?: JsonObject(emptyMap())
        val calls = o["calls"] as? JsonObject ?: JsonObject(emptyMap())

        // Builds one EnemyTarget per key in enemyStatuses. Each value, and any matching calls
        // entry, must be an object, since jsonObject throws otherwise and fetchWars then fails.
        val targets = statuses.entries.map { (id, value) ->
            val status = value.jsonObject
            // calls is keyed by the same player ids. A target without an entry gets null caller
            // fields and isDeal false.
            val call = calls[id]?.jsonObject
            val calledBy = call?.get("calledBy") as? JsonObject
            val calledByName = calledBy?.get("name")?.jsonPrimitive?.contentOrNull
            val calledById = calledBy?.get("id")?.jsonPrimitive?.contentOrNull
            val isDeal = call?.get("isDeal")?.jsonPrimitive?.booleanOrNull ?: false
            // "until" is in seconds; a positive value is also turned into an absolute end time.
            val until = status["until"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
            // until is read as a Double, so fractional seconds count here: until 90.5 gives
            // untilAt = now + 90500 ms, while the stored until truncates to 90. Zero or missing
            // gives 0.
            val untilAt = if (until > 0.0) System.currentTimeMillis() + (1000L * until).toLong() else 0L
            // Arguments are positional and follow EnemyTarget's parameter order. A missing name
            // shows as # plus the id, e.g. #1234, and a missing activity as offline.
            EnemyTarget(
                id,
                status["name"]?.jsonPrimitive?.contentOrNull ?: "#$id",
                status["level"]?.jsonPrimitive?.intOrNull ?: 0,
                status["status"]?.jsonPrimitive?.contentOrNull ?: "",
                status["description"]?.jsonPrimitive?.contentOrNull ?: "",
                until.toLong(),
                untilAt,
                status["activity"]?.jsonPrimitive?.contentOrNull ?: "offline",
                calledByName,
                calledById,
                isDeal
            )
        }

        // warStart, warOrigTarget, currentTarget and the raw chain fields stay null when absent,
        // so WarSnapshot can tell missing from zero.
        val warStart = o["warStart"]?.jsonPrimitive?.longOrNull
        val warOrigTarget = o["warOrigTarget"]?.jsonPrimitive?.intOrNull
        val currentTarget = o["currentTarget"]?.jsonPrimitive?.intOrNull
        val chainCurrent = chain?.get("current")?.jsonPrimitive?.intOrNull
        val chainCooldown = chain?.get("cooldown")?.jsonPrimitive?.longOrNull
        val chainTimeout = chain?.get("timeout")?.jsonPrimitive?.longOrNull
        // Chain timeout and cooldown are also turned into absolute times: timeout 300 gives
        // timeoutAt = now + 300000. Zero, negative or missing gives 0.
        val timeoutSecs = chainTimeout ?: 0L
        val timeoutAt = if (timeoutSecs > 0L) System.currentTimeMillis() + timeoutSecs * 1000L else 0L
        val cooldownSecs = chainCooldown ?: 0L
        val cooldownAt = if (cooldownSecs > 0L) System.currentTimeMillis() + cooldownSecs * 1000L else 0L
        // Accepts a JSON boolean or a "true"/"false" string.
        val warEnded = o["warEnded"]?.jsonPrimitive?.booleanOrNull
            ?: o["warEnded"]?.jsonPrimitive?.contentOrNull?.toBoolean()
            ?: false

        // Arguments are positional and must stay in WarSnapshot's constructor order.
        return WarSnapshot(
            warId, enemyFactionId, enemyFactionName, myScore, enemyScore, warStart,
            warOrigTarget, currentTarget, chainCurrent, chainCooldown, chainTimeout,
            timeoutAt, cooldownAt, warEnded, targets
        )
    }

}
