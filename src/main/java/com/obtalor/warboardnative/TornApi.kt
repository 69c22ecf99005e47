/*
 * Wraps GET requests to a game API's user and faction endpoints, running each on the IO dispatcher
 * and turning network or parse failures into false or null. Each request builds its URL from BASE,
 * a selection list and the caller's key. Dashboard bodies go through parseDashboard, which reads
 * the root JSON object with small local lookups plus barFromJson and longOrZero, filling absent
 * fields with defaults. Every call shares the lazily built client and the lenient Json instance.
 */
package com.obtalor.warboardnative

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object TornApi {
    /** The game API's address, read per call from the system property warboard.tornBase. */
    private val BASE: String get() = System.getProperty("warboard.tornBase", "https://api.obtalor.com")
    /**
     * Comma-separated selections requested together, so one response feeds the whole dashboard.
     */
    private const val DASHBOARD_SELECTIONS = "basic,bars,cooldowns,profile,travel"

    /**
     * Built on first use, then reused by every request.
     */
    internal val http: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    /**
     * Unknown keys are skipped, and coerceInputValues replaces unusable values with property
     * defaults when decoding FactionChain.
     */
    internal val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    internal val PING_SELECTIONS_POOL = listOf("basic", "bars", "cooldowns", "profile", "money", "battlestats")

    /**
     * Picks a random selection from the pool on every call. The result is true only for a
     * successful HTTP status; any thrown exception becomes false.
     */
    suspend fun pingLastAction(apiKey: String): Boolean = withContext(Dispatchers.IO) {
        val selection = PING_SELECTIONS_POOL.random()
        val request = Request.Builder().url("$BASE/user/?selections=$selection&key=$apiKey").get().build()
        runCatching { http.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

    /**
     * Hands back the unparsed body text, or null for a failed status, a missing body or an
     * exception.
     */
    suspend fun fetchMyAttacksRaw(apiKey: String): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$BASE/user/?selections=attacks&key=$apiKey").get().build()
        runCatching {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) null else resp.body?.string()
            }
        }.getOrNull()
    }

    suspend fun fetchFactionChain(apiKey: String): FactionChain? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$BASE/faction/?selections=chain&key=$apiKey").get().build()
        runCatching {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body?.string() ?: return@withContext null
                // A body that parses but has no chain key yields null. A decode failure is caught
                // by runCatching and also yields null.
                val chain = json.parseToJsonElement(body).jsonObject["chain"] ?: return@withContext null
                json.decodeFromJsonElement(FactionChain.serializer(), chain)
            }
        }.getOrNull()
    }

    suspend fun fetchDashboard(apiKey: String): DashboardSnapshot? = withContext(Dispatchers.IO) {
        val url = "$BASE/user/?selections=$DASHBOARD_SELECTIONS&key=$apiKey"
        val request = Request.Builder().url(url).get().build()
        runCatching {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body?.string() ?: return@withContext null
                // Exceptions from parseDashboard, such as a non-object where an object is
                // expected, also end as null through runCatching.
                parseDashboard(body)
            }
        }.getOrNull()
    }

    /**
     * Throws on malformed JSON instead of returning null, so callers other than fetchDashboard
     * must catch it.
     */
    internal fun parseDashboard(body: String): DashboardSnapshot {
        val root = json.parseToJsonElement(body).jsonObject
        // A Torn error payload still arrives with a successful HTTP status, so it is detected here
        // and returned as a snapshot carrying only error rather than a half-filled one.
        root["error"]?.let { err ->
            val eo = err.jsonObject
            // Without a message the text is built from the code, which prints as null when the
            // code is absent or not an int.
            val msg = eo["error"]?.jsonPrimitive?.contentOrNull
                ?: "Torn API error (code ${eo["code"]?.jsonPrimitive?.intOrNull})"
            return DashboardSnapshot(error = msg)
        }

        fun str(key: String) = root[key]?.jsonPrimitive?.contentOrNull

        // Missing or non-numeric values become 0 rather than null.
        fun int(key: String) = root[key]?.jsonPrimitive?.intOrNull ?: 0

        fun long(key: String) = root[key]?.jsonPrimitive?.longOrNull ?: 0L

        fun objStr(obj: JsonObject?, key: String) = obj?.get(key)?.jsonPrimitive?.contentOrNull

        fun objLong(obj: JsonObject?, key: String) = obj?.get(key)?.jsonPrimitive?.longOrNull ?: 0L

        val factionObj = root["faction"]?.jsonObject
        val statusObj = root["status"]?.jsonObject
        // An empty object stands in when cooldowns is absent, so the three longOrZero reads below
        // all return 0.
        val cooldownsObj = root["cooldowns"]?.jsonObject ?: JsonObject(emptyMap())
        val travelObj = root["travel"]?.jsonObject
        val serverTime = long("server_time")
        val state = objStr(statusObj, "state") ?: "Okay"
        val description = objStr(statusObj, "description").orEmpty()
        val until = objLong(statusObj, "until")
        // With until 1000 and server_time 940 this gives 60; an until already past gives 0, and a
        // missing value on either side also gives 0.
        val untilSec = if (until > 0 && serverTime > 0) (until - serverTime).coerceAtLeast(0) else 0L

        val drugCd = cooldownsObj.longOrZero("drug")
        val medCd = cooldownsObj.longOrZero("medical")
        val boosterCd = cooldownsObj.longOrZero("booster")
        val dest = objStr(travelObj, "destination")
        val etaSec = objLong(travelObj, "time_left")
        // Travel only counts while actually heading somewhere other than Torn.
        val abroad = etaSec > 0 && !dest.equals("Torn", ignoreCase = true)

        // fetchedAt uses the device clock in milliseconds, while the other durations are seconds
        // taken from the response.
        return DashboardSnapshot(
            playerName = str("name") ?: "Unknown",
            playerId = int("player_id"),
            factionName = objStr(factionObj, "faction_name"),
            factionPosition = objStr(factionObj, "position"),
            energy = barFromJson(root["energy"]),
            nerve = barFromJson(root["nerve"]),
            happy = barFromJson(root["happy"]),
            life = barFromJson(root["life"]),
            chain = barFromJson(root["chain"]),
            drugSeconds = drugCd,
            medicalSeconds = medCd,
            boosterSeconds = boosterCd,
            travelDestination = if (abroad) dest else null,
            travelSecondsLeft = if (abroad) etaSec else 0L,
            statusState = state,
            statusDescription = description,
            statusSecondsLeft = untilSec,
            fetchedAt = System.currentTimeMillis()
        )
    }

    /**
     * A missing bar gives BarState defaults. A present bar lacking maximum gets 100 and the other
     * fields 0; a non-object element throws.
     */
    private fun barFromJson(el: JsonElement?): BarState {
        val o = el?.jsonObject ?: return BarState()
        return BarState(
            current = o["current"]?.jsonPrimitive?.intOrNull ?: 0,
            maximum = o["maximum"]?.jsonPrimitive?.intOrNull ?: 100,
            interval = o["interval"]?.jsonPrimitive?.intOrNull ?: 0,
            ticktime = o["ticktime"]?.jsonPrimitive?.intOrNull ?: 0,
            fulltime = o["fulltime"]?.jsonPrimitive?.intOrNull ?: 0
        )
    }

    /**
     * Same as objLong, but for a receiver that is never null.
     */
    private fun JsonObject.longOrZero(k: String) = get(k)?.jsonPrimitive?.longOrNull ?: 0L
}
