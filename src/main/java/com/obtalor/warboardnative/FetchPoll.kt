/*
 * Fetches one war's poll snapshot over HTTP with a bearer token on the IO dispatcher and maps the
 * JSON reply into a WarPoll. An HTTP error status, a missing body or any thrown exception gives
 * null. Nested objects are pulled out first, and each field is then read leniently with fallbacks.
 */
package com.obtalor.warboardnative

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Request

suspend fun fetchPoll(baseUrl: String, warId: String, jwt: String): WarPoll? = withContext(Dispatchers.IO) {
    // Trailing slashes are stripped so that a base ending in "/" does not produce "//api/poll".
    val base = baseUrl.trimEnd('/')
    // warId is form-encoded, so a space becomes "+" and reserved characters cannot split the
    // query.
    val url = "$base/api/poll?warId=${URLEncoder.encode(warId, "UTF-8")}"
    val request = Request.Builder()
        .url(url)
        .get()
        .header("Authorization", "Bearer $jwt")
        .build()
    try {
        // use closes the response on every path, and return@use null makes null the function's
        // result.
        WarboardApi.http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                Log.w("WarboardApi", "fetchPoll HTTP ${resp.code} for war $warId")
                return@use null
            }
            val body = resp.body?.string() ?: return@use null
            // jsonObject throws if the root is not an object, and the catch below turns that into
            // null.
            val json = WarboardApi.json.parseToJsonElement(body).jsonObject

            // as? leaves a section null when its key is missing or holds a non-object, so its
            // fields fall back.
            val warScores = json["warScores"] as? JsonObject
            val warEta = json["warEta"] as? JsonObject
            val warTarget = json["warTarget"] as? JsonObject
            val chainData = json["chainData"] as? JsonObject
            val ourFactionOnline = json["ourFactionOnline"] as? JsonObject

            // targetScore tries warTarget.value, then warEta.currentTarget, then 0. Flags accept a
            // JSON boolean or text such as "true", and anything else gives false. ourFactionOnline
            // accepts {"count": n} or a bare number.
            WarPoll(
                enemyFactionName = json["enemyFactionName"]?.jsonPrimitive?.contentOrNull,
                myScore = warScores?.get("myScore")?.jsonPrimitive?.intOrNull ?: 0,
                enemyScore = warScores?.get("enemyScore")?.jsonPrimitive?.intOrNull ?: 0,
                targetScore = warTarget?.get("value")?.jsonPrimitive?.intOrNull
                    ?: warEta?.get("currentTarget")?.jsonPrimitive?.intOrNull
                    ?: 0,
                hoursRemaining = warEta?.get("hoursRemaining")?.jsonPrimitive
                    ?.contentOrNull?.toDoubleOrNull() ?: 0.0,
                etaEpochMs = warEta?.get("etaTimestamp")?.jsonPrimitive?.longOrNull,
                preWarPhase = warEta?.get("preWarPhase")?.jsonPrimitive?.booleanOrNull
                    ?: warEta?.get("preWarPhase")?.jsonPrimitive?.contentOrNull
                        ?.toBoolean() ?: false,
                preDropPhase = warEta?.get("preDropPhase")?.jsonPrimitive?.booleanOrNull
                    ?: warEta?.get("preDropPhase")?.jsonPrimitive?.contentOrNull
                        ?.toBoolean() ?: false,
                warEnded = json["warEnded"]?.jsonPrimitive?.booleanOrNull
                    ?: json["warEnded"]?.jsonPrimitive?.contentOrNull
                        ?.toBoolean() ?: false,
                ourFactionOnline = ourFactionOnline?.get("count")?.jsonPrimitive?.intOrNull
                    ?: json["ourFactionOnline"]?.jsonPrimitive?.intOrNull,
                chainCurrent = chainData?.get("current")?.jsonPrimitive?.intOrNull,
                chainCooldown = chainData?.get("cooldown")?.jsonPrimitive?.longOrNull,
                chainTimeout = chainData?.get("timeout")?.jsonPrimitive?.longOrNull
            )
        }
    } catch (t: Throwable) {
        // Network, parse and field-read exceptions all end here, logged with the war id.
        Log.e("WarboardApi", "fetchPoll parse failed for war $warId", t)
        null
    }
}
