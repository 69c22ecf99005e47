/*
 * Fetches a faction's activity heatmap from the server and parses it into a map keyed by weekday,
 * then hour. The request is built on the caller's thread, then run and parsed on the IO
 * dispatcher. An HTTP error, a missing body or heatmap object, or any thrown error all give an
 * empty map.
 */
package com.obtalor.warboardnative

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

suspend fun fetchHeatmap(
    baseUrl: String,
    enemyFactionId: String,
    jwt: String
): Map<Int, Map<Int, HeatmapCell>> {

    // trimEnd avoids a double slash when baseUrl ends in '/', and the faction id is URL-encoded so
    // characters such as '&' cannot break the query.
    val url = "${baseUrl.trimEnd('/')}/api/heatmap" +
        "?factionId=${URLEncoder.encode(enemyFactionId, "UTF-8")}"

    val req = Request.Builder()
        .url(url)
        .get()
        .header("Authorization", "Bearer $jwt")
        .build()

    return withContext(Dispatchers.IO) {
        try {
            WarboardApi.http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyMap()

                val body = resp.body?.string() ?: return@use emptyMap()
                val root = WarboardApi.json.parseToJsonElement(body).jsonObject
                val heatmap = root["heatmap"] as? JsonObject ?: return@use emptyMap()

                // JSON keys are strings, so weekday or hour keys that are not numeric are dropped,
                // and absent or non-integer counts become 0; for example {"3":{"14":{"total":5}}}
                // yields 3 -> {14 -> HeatmapCell(5, 0, 0)}.
                heatmap.mapNotNull { (weekdayKey, hourMapAny) ->
                    val weekday = weekdayKey.toIntOrNull() ?: return@mapNotNull null
                    // A weekday whose value is not an object is kept with an empty hour map rather
                    // than dropped.
                    val hours = (hourMapAny as? JsonObject)?.mapNotNull { (hourKey, hourDataAny) ->
                        val hour = hourKey.toIntOrNull() ?: return@mapNotNull null
                        val data = hourDataAny as? JsonObject ?: return@mapNotNull null
                        hour to HeatmapCell(
                            total = data["total"]?.jsonPrimitive?.intOrNull ?: 0,
                            samples = data["samples"]?.jsonPrimitive?.intOrNull ?: 0,
                            membersTotal = data["membersTotal"]?.jsonPrimitive?.intOrNull ?: 0
                        )
                    }?.toMap() ?: emptyMap()
                    weekday to hours
                }.toMap()
            }
        } catch (t: Throwable) {
            // Callers cannot tell a failure from an empty heatmap; only this log records it.
            Log.w("WarboardApi", "fetchHeatmap failed: ${t.message}")
            emptyMap()
        }
    }
}
