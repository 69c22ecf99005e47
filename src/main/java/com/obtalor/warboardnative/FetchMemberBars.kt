/*
 * Fetches bar and cooldown data for faction members and turns it into a list of MemberBars, sorted
 * so the most recently updated member comes first. The request runs on the IO dispatcher inside
 * runCatching. A non-success status, an empty body or a missing memberBars object returns an empty
 * list, and getOrDefault turns any thrown exception into one too.
 */
package com.obtalor.warboardnative

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request

suspend fun fetchMemberBars(
    baseUrl: String,
    jwt: String
): List<MemberBars> {

    val url = "${baseUrl.trimEnd('/')}/api/faction/bars"
    val req = Request.Builder()
        .url(url)
        .get()
        .header("Authorization", "Bearer $jwt")
        .build()

    return withContext(Dispatchers.IO) {
        runCatching {

            WarboardApi.http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching emptyList()

                val body = resp.body?.string() ?: return@runCatching emptyList()
                val root = WarboardApi.json.parseToJsonElement(body).jsonObject
                // memberBars is an object keyed by player id, and each key becomes that member's
                // playerId.
                val memberBars =
                    root["memberBars"]?.jsonObject ?: return@runCatching emptyList()

                // Members are sorted by updatedAt descending, so entries without a timestamp (0)
                // end up last.
                memberBars.map { (id, v) ->

                    val o = v.jsonObject
                    val bars = o["bars"]?.jsonObject
                    val cd = o["cooldowns"]?.jsonObject

                    // A missing name falls back to the player id, and missing cooldowns or
                    // updatedAt default to 0; barTuple receives null when bars or a single bar is
                    // absent.
                    MemberBars(
                        playerId = id,
                        playerName = o["name"]?.jsonPrimitive?.contentOrNull ?: id,

                        energy = WarboardApi.barTuple(bars?.get("energy")),
                        nerve = WarboardApi.barTuple(bars?.get("nerve")),
                        happy = WarboardApi.barTuple(bars?.get("happy")),
                        life = WarboardApi.barTuple(bars?.get("life")),

                        drugSec = cd?.get("drug")?.jsonPrimitive?.longOrNull ?: 0L,
                        medicalSec = cd?.get("medical")?.jsonPrimitive?.longOrNull ?: 0L,
                        boosterSec = cd?.get("booster")?.jsonPrimitive?.longOrNull ?: 0L,

                        updatedAt = o["updatedAt"]?.jsonPrimitive?.longOrNull ?: 0L
                    )

                }.sortedByDescending { it.updatedAt }

            }

        }.getOrDefault(emptyList())
    }
}
