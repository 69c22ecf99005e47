// Stand-in for the game's public API (TornApi's base, api.obtalor.com), which can't be had here: a plain server on
// 127.0.0.1 answering /user/ with the selections the app asks for, for the key's player, and /faction/?selections=chain,
// from stubs/servers/seed.json with timers counted from the current time. Like the game, it answers errors with
// HTTP 200 and {"error":{"code":N,"error":"…"}}.
package com.obtalor.warboardnative.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonObject

class GameApiServer(seed: File) {
    private val sd = Seed(seed)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Starts serving; returns the base URL. */
    fun start(): String {
        server.createContext("/") { ex -> send(ex, 200, answer(ex)) }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() = server.stop(0)

    private fun fail(code: Int, text: String) = mapOf("error" to mapOf("code" to code, "error" to text))

    private fun answer(ex: HttpExchange): Any {
        val q = query(ex.requestURI)
        // Any key of a seed player is answered however often it calls, where the game refuses a
        // key that sends too many requests.
        val p = sd.byKey(q["key"].orEmpty()) ?: return fail(2, "Incorrect key")
        val out = mutableMapOf<String, Any?>("server_time" to sd.now())
        for (s in q["selections"].orEmpty().ifEmpty { "basic" }.split(',')) {
            out += when (ex.requestURI.path) {
                "/user/" -> user(p, s)
                "/faction/" -> if (s == "chain") mapOf("chain" to sd.chain(p.fid)) else null
                else -> return fail(3, "Wrong type")
            } ?: return fail(4, "Wrong fields")
        }
        return out
    }

    // ── /user/ ──
    private fun user(p: JsonObject, selection: String): Map<String, Any?>? {
        val (state, desc, end) = sd.status(p)
        val status = mapOf("state" to state, "description" to desc, "until" to end)
        val basic = mapOf("player_id" to p["id"].long, "name" to p.name, "level" to p["level"].long, "status" to status)
        // The seed holds one total, so battlestats gives each of the four stats total/4 (rounded
        // down), where the game reports each stat on its own.
        val stats = p["stats"].long
        return when (selection) {
            "basic" -> basic
            "profile" -> basic + ("faction" to mapOf("faction_id" to p["faction"].long, "faction_name" to sd.faction(p).name, "position" to p["position"].str))
            "bars" -> listOf("energy", "nerve", "happy", "life").associateWith { bar(p, it) } +
                ("chain" to sd.chain(p.fid).let { it - "max" + ("maximum" to it["max"]!!) })
            "cooldowns" -> mapOf("cooldowns" to listOf("drug", "medical", "booster").associateWith { sd.left(p["cooldowns"].obj[it].long) })
            "travel" -> mapOf("travel" to mapOf("destination" to if (state == "Okay") "Torn" else p["status"].obj["destination"].str.ifEmpty { "Torn" },
                "method" to "Standard", "timestamp" to end, "time_left" to if (state == "Traveling") end - sd.now() else 0L))
            "attacks" -> mapOf("attacks" to attacks(p))
            "money" -> mapOf("money_onhand" to p["money"].long, "vault_amount" to p["vault"].long)
            "battlestats" -> listOf("strength", "defense", "speed", "dexterity").associateWith { stats / 4 } + ("total" to stats)
            else -> null
        }
    }

    /** A bar from the seed's [current, maximum], regenerating by the game's increments since the seed was read. */
    private fun bar(p: JsonObject, name: String): Map<String, Any> {
        val (cur0, max) = p["bars"].obj[name].arr.let { it[0].long to it[1].long }
        val (inc, interval) = when (name) { "energy" -> 5L to 600L; "nerve" -> 1L to 300L; "happy" -> 5L to 900L; else -> max / 20 to 300L }
        val now = sd.now()
        val cur = if (cur0 >= max) cur0 else minOf(max, cur0 + inc * (now / interval - sd.t0 / interval))
        val tick = interval - now % interval
        val full = if (cur >= max) 0L else ((max - cur + inc - 1) / inc - 1) * interval + tick
        return mapOf("current" to cur, "maximum" to max, "increment" to inc, "interval" to interval, "ticktime" to tick, "fulltime" to full)
    }

    /** The seed's attacks of the player, as the game lists them (by code), timed back from now. */
    private fun attacks(p: JsonObject) = p["attacks"].arr.map { it.obj }.withIndex().associate { (i, a) ->
        val d = sd.player(a["defender"].str)!!
        val t = sd.t0 - a["minAgo"].long * 60
        "${p.id}-$i" to mapOf("code" to "${p.id}-$i", "timestamp_started" to t, "timestamp_ended" to t + 30,
            "attacker_id" to p["id"].long, "attacker_name" to p.name, "attacker_faction" to p["faction"].long,
            "defender_id" to d["id"].long, "defender_name" to d.name, "defender_faction" to d["faction"].long,
            "result" to a["result"].str, "respect_gain" to a["respect"].num)
    }
}
