// Part of the stand-in servers (BackendServer for the Warboard server, GameApiServer for the game's API; neither
// can be had here): the seed data both read (stubs/servers/seed.json) and the JSON and HTTP helpers they share.
package com.obtalor.warboardnative.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

// ── JSON and HTTP helpers ──

/** Kotlin values (maps, lists, strings, numbers, booleans, null) as JSON. */
internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}

internal val JsonElement?.str get() = (this as? JsonPrimitive)?.contentOrNull ?: ""
internal val JsonElement?.num get() = (this as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: 0.0
internal val JsonElement?.long get() = num.toLong()
internal val JsonElement?.bool get() = (this as? JsonPrimitive)?.booleanOrNull ?: false
internal val JsonElement?.obj get() = this as? JsonObject ?: JsonObject(emptyMap())
internal val JsonElement?.arr get() = this as? JsonArray ?: JsonArray(emptyList())

internal val JsonObject.id get() = this["id"].str
internal val JsonObject.name get() = this["name"].str
internal val JsonObject.fid get() = this["faction"].str

internal fun query(uri: URI): Map<String, String> = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

/** Answers [out] as JSON (a ByteArray as it is) with status [code]. */
internal fun send(ex: HttpExchange, code: Int, out: Any?) {
    val bytes = out as? ByteArray ?: js(out).toString().toByteArray()
    ex.responseHeaders.add("Content-Type", if (out is ByteArray) "application/octet-stream" else "application/json")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}

/** Big numbers the way the game writes them: 3.2B, 850.0M, 12.5K. */
internal fun short(n: Long): String = when {
    n >= 1_000_000_000 -> "%.1fB".format(n / 1e9)
    n >= 1_000_000 -> "%.1fM".format(n / 1e6)
    n >= 1_000 -> "%.1fK".format(n / 1e3)
    else -> n.toString()
}

// ── Seed ──

/** The seed file, read once; its relative times count from [t0], the moment it was read (epoch seconds). */
internal class Seed(file: File) {
    val root = Json.parseToJsonElement(file.readText()).jsonObject
    val t0 = System.currentTimeMillis() / 1000
    val players = root["players"].arr.map { it.obj }
    val factions = root["factions"].obj

    fun now() = System.currentTimeMillis() / 1000
    fun player(id: String) = players.firstOrNull { it.id == id }
    fun byKey(key: String) = players.firstOrNull { key.isNotEmpty() && it["key"].str == key }
    fun members(factionId: String) = players.filter { it.fid == factionId }
    fun faction(p: JsonObject) = factions[p.fid].obj

    /** Seconds left of a countdown that had [sec] seconds at t0 (0 once run out). */
    fun left(sec: Long) = (t0 + sec - now()).coerceAtLeast(0)

    /**
     * State, description and end (epoch s, 0 = none) of a player: a hospital or jail stay that ran out is over,
     * a flight that ran out has landed abroad.
     */
    fun status(p: JsonObject): Triple<String, String, Long> {
        val s = p["status"].obj
        val end = if (s["untilSec"].long > 0) t0 + s["untilSec"].long else 0L
        return when {
            // A flight that has run out always lands Abroad here, even one bound for Torn, where
            // the game shows the player Okay at home.
            end > 0 && end <= now() && s["state"].str == "Traveling" -> Triple("Abroad", "In ${s["destination"].str}", 0L)
            end > 0 && end <= now() -> Triple("Okay", "Okay", 0L)
            else -> Triple(s["state"].str.ifEmpty { "Okay" }, s["description"].str.ifEmpty { "Okay" }, end)
        }
    }

    /** A faction's chain now: a hit lands every hitEverySec, each resetting the 300 s timeout. */
    fun chain(factionId: String): Map<String, Any> {
        val c = factions[factionId].obj["chain"].obj
        val every = c["hitEverySec"].long
        val since = now() - t0
        return mapOf(
            "current" to c["current"].long + if (every > 0) since / every else 0L,
            "max" to c["max"].long,
            "timeout" to if (every > 0 && c["current"].long > 0) 300 - since % every else 0L,
            "cooldown" to left(c["cooldownSec"].long),
            "modifier" to c["modifier"].num,
        )
    }
}
